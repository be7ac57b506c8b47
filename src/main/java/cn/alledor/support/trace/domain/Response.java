/*
 * Immutable record of a response's status, headers and captured payload.
 */
package cn.alledor.support.trace.domain;

import java.io.Serializable;

import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;

/**
 * {@code Response}封装服务端的响应数据
 */
public record Response(
    Response.Status status,
    MultiValueMap<String, String> headers,
    Serializable payload
    ) {

    /**
     * A null status maps to the shared unknown constant (-1); otherwise code and reason are
     * copied, e.g. NOT_FOUND becomes (404, "Not Found").
     */
    public Response(HttpStatus status, MultiValueMap<String, String> headers, Serializable payload) {
        this(status == null ? Status.unknown : new Status(status.value(), status.getReasonPhrase()), headers, payload);
    }

    public record Status(Integer value, String reason) implements Serializable {
        public static final Status unknown = new Status(-1, "unknown status");
    }
}
