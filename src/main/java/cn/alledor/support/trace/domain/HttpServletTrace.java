package cn.alledor.support.trace.domain;

import cn.alledor.support.trace.model.IpGeolocation;

/**
 * {@code HttpServletTrace}封装了一次完整的经过的servlet请求事件(包含远程连接和请求响应信息)
 */
public record HttpServletTrace(
    /* 客户端信息 */
    String traceId,
    IpGeolocation geolocation,

    /* 客户端请求连接 */
    Connection connection,

    /* 客户端请求参数 */
    Request request,

    /* 服务端响应数据 */
    Response response) {  }
