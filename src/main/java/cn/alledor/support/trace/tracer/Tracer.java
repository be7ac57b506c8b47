package cn.alledor.support.trace.tracer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Runs after the filter chain and records the request and the response.
 */
public interface Tracer {

    /**
     * 处理请求
     * <p>
     * 这个方法的职责是执行追踪操作，记录请求接口返回前所经历的时长，并持久化本次请求所涉及的数据。
     *
     * @param request  http请求
     * @param response http响应
     */
    void capture(HttpServletRequest request, HttpServletResponse response) throws IOException;


}
