package cn.alledor.support.trace.example;

import cn.alledor.support.trace.facade.FacadeScratch;
import cn.alledor.support.trace.repository.TraceRepository;
import cn.alledor.support.trace.serializer.TraceSerializer;
import cn.alledor.support.trace.tracer.Tracer;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "trace.enabled=false")
class TraceDisabledTests {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void registersNothingAndStillAnswers() {
        for (Class<?> type : new Class<?>[] {FacadeScratch.class, TraceRepository.class, TraceSerializer.class, Tracer.class, TomcatConnectorCustomizer.class}) {
            assertThat(context.getBeanNamesForType(type)).as(type.getSimpleName()).isEmpty();
        }
        assertThat(context.containsBean("contentCachingFilter")).isFalse();

        JsonNode echo = rest.postForObject("/echo", Map.of("a", 1), JsonNode.class);
        assertThat(echo.get("body").toString()).isEqualTo("{\"a\":1}");
        assertThat(echo.get("traceId").isNull()).isTrue();
    }
}
