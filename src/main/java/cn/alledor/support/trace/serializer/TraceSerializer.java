/*
 * Converts a trace or any other value into the text that repositories store.
 */
package cn.alledor.support.trace.serializer;

public interface TraceSerializer {

    <T> String serialize(T val);

}
