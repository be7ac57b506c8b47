/*
 * Destination for finished traces: implementations receive the trace along with the serializer and
 * settings they may use to store it.
 */
package cn.alledor.support.trace.repository;

import cn.alledor.support.trace.domain.HttpServletTrace;
import cn.alledor.support.trace.properties.TraceProperties;
import cn.alledor.support.trace.serializer.TraceSerializer;

public interface TraceRepository {

    void push(HttpServletTrace httpServletTrace, TraceSerializer traceSerializer, TraceProperties traceProperties);

}
