/*
 * Immutable record of where a request was addressed, plus its timing.
 */
package cn.alledor.support.trace.domain;

public record Connection (
    /* (forward)请求参数 */
    String scheme,
    Boolean secure,
    String servername,
    String domainHost,
    Integer port,
    String uri,
    String queryString,

    /* (backward)连接的性能属性 */
    Performance performance
) { }
