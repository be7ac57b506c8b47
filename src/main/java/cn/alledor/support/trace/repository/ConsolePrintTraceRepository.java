/*
 * Writes each trace to the application log at INFO, using the given serializer; the properties
 * argument is not used.
 */
package cn.alledor.support.trace.repository;

import cn.alledor.support.trace.domain.HttpServletTrace;
import cn.alledor.support.trace.properties.TraceProperties;
import cn.alledor.support.trace.serializer.TraceSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePrintTraceRepository implements TraceRepository {

    private static final Logger log = LoggerFactory.getLogger(ConsolePrintTraceRepository.class);

    @Override
    public void push(HttpServletTrace httpServletTrace, TraceSerializer traceSerializer, TraceProperties traceProperties) {
        // The leading newline starts the multi-line serialized text on its own line, after the log
        // prefix.
        log.info("\n{}", traceSerializer.serialize(httpServletTrace));
    }

}
