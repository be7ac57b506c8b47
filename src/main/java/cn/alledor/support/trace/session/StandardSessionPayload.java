/*
 * Default payload: a random UUID trace id and the construction time, both fixed when the object is
 * created, so one instance per request records that request's start.
 */
package cn.alledor.support.trace.session;

import java.util.Date;
import java.util.UUID;

public class StandardSessionPayload implements SessionPayload {

    private final String traceId = UUID.randomUUID().toString();

    private final Date establishTime = new Date();

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public Date getEstablishTime() {
        return establishTime;
    }

}
