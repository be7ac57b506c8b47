/*
 * Request timing kept both as Date and epoch milliseconds.
 */
package cn.alledor.support.trace.domain;

import java.util.Date;

/**
 * {@code Performance}封装了一次请求响应的性能属性
 */
public record Performance(
    Long duration,
    Date establishTime,
    Long establishTimestamp,
    Date closeTime,
    Long closeTimestamp) {

    /**
     * closeTime must be non-null; a null establishTime gives -1 for duration and
     * establishTimestamp, never a computed span.
     */
    public Performance(Date establishTime, Date closeTime) {
        this(
            establishTime == null ? -1 : closeTime.getTime() - establishTime.getTime(),
            establishTime,
            establishTime == null ? -1 : establishTime.getTime(),
            closeTime,
            closeTime.getTime()
        );
    }
}
