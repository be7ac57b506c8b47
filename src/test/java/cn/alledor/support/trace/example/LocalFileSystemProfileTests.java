package cn.alledor.support.trace.example;

import cn.alledor.support.trace.repository.LocalFileSystemTraceRepository;
import cn.alledor.support.trace.repository.TraceRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import static cn.alledor.support.trace.example.ExampleApplicationTests.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "trace.repository.lfs.location=target/lfs-traces")
@ActiveProfiles("lfs")
@ExtendWith(OutputCaptureExtension.class)
class LocalFileSystemProfileTests {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void writesEachTraceToItsHourFolder(CapturedOutput output) throws Exception {
        assertThat(context.getBean(TraceRepository.class)).isInstanceOf(LocalFileSystemTraceRepository.class);

        String traceId = rest.postForObject("/echo", Map.of("a", 1), JsonNode.class).get("traceId").asText();
        // The repository logs the trace id once the file is written.
        await().atMost(Duration.ofSeconds(10)).until(() -> output.getOut().contains("(" + traceId + ")"));

        Path location = Path.of("target/lfs-traces");
        Path file;
        try (Stream<Path> files = Files.walk(location)) {
            file = files.filter(f -> f.getFileName().toString().startsWith(traceId)).findFirst().orElseThrow();
        }
        assertThat(location.relativize(file).toString()).matches("\\d{4}/\\d{2}/\\d{2}/\\d{2}/" + traceId + "\\.\\d+\\.json");
        JsonNode trace = json.readTree(file.toFile());
        assertThat(trace.get("traceId").asText()).isEqualTo(traceId);
        assertThat(trace.at("/request/payload").asText()).isEqualTo("{\"a\":1}");
        assertThat(output.getOut()).doesNotContain("\"traceId\" : \"" + traceId);
    }
}
