/*
 * Per-request data held by Sessions: a trace id and the time the request was first seen.
 */
package cn.alledor.support.trace.session;

import java.util.Date;

public interface SessionPayload {

    String getTraceId();

    Date getEstablishTime();

}
