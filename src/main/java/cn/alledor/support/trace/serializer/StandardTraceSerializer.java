/*
 * Pretty-prints any value as JSON through the injected ObjectMapper without throwing: any failure
 * is logged and the placeholder "<N/A>" is returned instead.
 */
package cn.alledor.support.trace.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardTraceSerializer implements TraceSerializer {

    private final ObjectMapper objectMapper;

    private static final Logger log = LoggerFactory.getLogger(StandardTraceSerializer.class);

    public StandardTraceSerializer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public <T> String serialize(T val) {
        try {
            return this.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(val);
        } catch (Throwable t) {
            log.error("无法转写追踪日志: {}", t.getMessage(), t);
        }
        // Reached only when writing failed, so repositories still receive text to store.
        return "<N/A>";
    }

}
