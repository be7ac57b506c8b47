package cn.alledor.support.trace.example;

import cn.alledor.support.trace.repository.LocalFileSystemTraceRepository;
import cn.alledor.support.trace.repository.TraceRepository;
import cn.alledor.support.trace.session.Sessions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * A servlet application that uses the library the ordinary way: the library's auto-configuration
 * traces every request it serves.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Under the profile lfs, traces go to JSON files instead of the console.
     */
    @Bean
    @Profile("lfs")
    public TraceRepository localFileSystemTraceRepository() {
        return new LocalFileSystemTraceRepository();
    }

    public record Echo(Object body, String traceId) { }

    /**
     * Answers the JSON body back with the trace id of this request (null when tracing is off).
     */
    @PostMapping("/echo")
    public Echo echo(@RequestBody Object body) {
        return new Echo(body, Sessions.traceId());
    }

    @PostMapping("/upload")
    public List<String> upload(@RequestParam List<MultipartFile> file) {
        return file.stream().map(MultipartFile::getOriginalFilename).toList();
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> download(@RequestParam String name) {
        return ResponseEntity.ok()
            .header("Content-Disposition", ContentDisposition.attachment()
                .filename(URLEncoder.encode(name, StandardCharsets.UTF_8)).build().toString())
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .body("hello".getBytes(StandardCharsets.UTF_8));
    }
}
