package cn.alledor.support.trace.example;

import cn.alledor.support.trace.facade.FacadeScratch;
import cn.alledor.support.trace.facade.StandardFacadeScratch;
import cn.alledor.support.trace.filter.ContentCachingFilter;
import cn.alledor.support.trace.model.MultipartFileItem;
import cn.alledor.support.trace.repository.ConsolePrintTraceRepository;
import cn.alledor.support.trace.repository.TraceRepository;
import cn.alledor.support.trace.serializer.StandardTraceSerializer;
import cn.alledor.support.trace.serializer.TraceSerializer;
import cn.alledor.support.trace.tracer.AroundDispatchTracer;
import cn.alledor.support.trace.tracer.Tracer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.ContentCachingResponseWrapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTests {

    static final ObjectMapper json = new ObjectMapper();

    /**
     * A pretty-printed trace starts and ends with a brace on a line of its own.
     */
    private static final Pattern traceBlock = Pattern.compile("(?ms)^\\{$.*?^\\}$");

    @Autowired
    private ServletWebServerApplicationContext context;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsWithTheDefaults() {
        assertThat(context.getBean(FacadeScratch.class)).isInstanceOf(StandardFacadeScratch.class);
        assertThat(context.getBean(TraceRepository.class)).isInstanceOf(ConsolePrintTraceRepository.class);
        assertThat(context.getBean(TraceSerializer.class)).isInstanceOf(StandardTraceSerializer.class);
        assertThat(context.getBean(Tracer.class)).isInstanceOf(AroundDispatchTracer.class);

        FilterRegistrationBean<?> filter = context.getBean("contentCachingFilter", FilterRegistrationBean.class);
        assertThat(filter.getFilter()).isInstanceOf(ContentCachingFilter.class);
        assertThat(filter.getUrlPatterns()).containsExactly("/*");
        assertThat(filter.getOrder()).isEqualTo(Integer.MAX_VALUE);

        Connector connector = ((TomcatWebServer) context.getWebServer()).getTomcat().getConnector();
        assertThat(connector.getAsyncTimeout()).isEqualTo(-1);
        assertThat(connector.getDiscardFacades()).isFalse();
    }

    @Test
    void tracesAJsonRequest(CapturedOutput output) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String answer = rest.postForObject("/echo?x=1", new HttpEntity<>("{\"a\":1}", headers), String.class);
        JsonNode echo = json.readTree(answer);
        assertThat(echo.get("body").toString()).isEqualTo("{\"a\":1}");

        JsonNode trace = loggedTrace(output, echo.get("traceId").asText());
        assertThat(trace.at("/request/method").asText()).isEqualTo("POST");
        assertThat(trace.at("/connection/uri").asText()).isEqualTo("/echo");
        assertThat(trace.at("/connection/queryString").asText()).isEqualTo("x=1");
        assertThat(trace.at("/connection/performance/duration").asLong()).isNotNegative();
        assertThat(trace.at("/request/payload").asText()).isEqualTo("{\"a\":1}");
        assertThat(trace.at("/response/status/value").asInt()).isEqualTo(200);
        assertThat(trace.at("/response/status/reason").asText()).isEqualTo("OK");
        assertThat(trace.at("/response/payload").asText()).isEqualTo(answer);
    }

    @Test
    void tracesAnUploadWithoutTheFileBytes(CapturedOutput output) {
        var form = new LinkedMultiValueMap<String, Object>();
        form.add("note", "hi");
        form.add("file", file("a.txt", "content of a"));
        form.add("file", file("b.bin", "content of b!"));
        String answer = rest.postForObject("/upload", form, String.class);
        assertThat(answer).isEqualTo("[\"a.txt\",\"b.bin\"]");

        JsonNode payload = loggedTrace(output, "/upload").at("/request/payload");
        assertThat(payload.get("note").toString()).isEqualTo("[\"hi\"]");
        assertThat(payload.get("file").toString()).isEqualTo(
            "[{\"filename\":\"a.txt\",\"contentType\":\"text/plain\",\"size\":12},"
                + "{\"filename\":\"b.bin\",\"contentType\":\"application/octet-stream\",\"size\":13}]");
        assertThat(output.getOut()).doesNotContain("content of");
    }

    @Test
    void tracesADownloadAsAFileItem(CapturedOutput output) {
        byte[] answer = rest.getForObject("/download?name={name}", byte[].class, "报告.txt");
        assertThat(answer).isNotEmpty();

        JsonNode trace = loggedTrace(output, "/download");
        assertThat(trace.at("/response/payload/filename").asText()).isEqualTo("报告.txt");
        assertThat(trace.at("/response/payload/contentType").asText()).isEqualTo("application/octet-stream");
        assertThat(trace.at("/response/payload/size").asInt()).isEqualTo(answer.length);
        assertThat(trace.at("/request/payload").toString()).isEqualTo("{\"name\":[\"报告.txt\"]}");
    }

    @Test
    void downloadWithoutADecodableFileNameIsStillAFileItem() {
        for (var disposition : List.of("inline", "attachment; filename=\"100%.txt\"")) {
            var response = new ContentCachingResponseWrapper(new MockHttpServletResponse());
            response.setHeader("Content-Disposition", disposition);
            assertThat(new StandardFacadeScratch().payload(response))
                .isEqualTo(new MultipartFileItem(disposition.equals("inline") ? null : "100%.txt", null, 0L));
        }
    }

    private static ByteArrayResource file(String name, String content) {
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /**
     * The one trace logged for a trace id or a URI, once the asynchronous push has logged it.
     */
    static JsonNode loggedTrace(CapturedOutput output, String traceIdOrUri) {
        await().atMost(Duration.ofSeconds(10)).until(() -> !traces(output, traceIdOrUri).isEmpty());
        List<JsonNode> traces = traces(output, traceIdOrUri);
        assertThat(traces).hasSize(1);
        return traces.get(0);
    }

    private static List<JsonNode> traces(CapturedOutput output, String traceIdOrUri) {
        return traceBlock.matcher(output.getOut()).results()
            .map(block -> read(block.group()))
            .filter(t -> traceIdOrUri.equals(t.path("traceId").asText()) || traceIdOrUri.equals(t.at("/connection/uri").asText()))
            .toList();
    }

    @SneakyThrows
    private static JsonNode read(String text) {
        return json.readTree(text);
    }
}
