/*
 * Immutable record of request method, protocol, headers and captured payload.
 */
package cn.alledor.support.trace.domain;

import java.io.Serializable;

import org.springframework.util.MultiValueMap;

public record Request(
    String method,
    String protocol,
    MultiValueMap<String, String> headers,
    Serializable payload
) {
}
