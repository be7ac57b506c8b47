/*
 * Opens a trace session for each request, wraps the request and response so their bodies can still
 * be read after the handler runs, and hands both to the Tracer once the chain returns. The session
 * is set first so that everything downstream, the tracer included, sees the same payload. Every
 * exit path removes the session from the thread. The tracer must receive the caching response
 * wrapper, because the handler's output stays in that wrapper until the tracer copies it out.
 */
package cn.alledor.support.trace.filter;

import cn.alledor.support.trace.facade.FacadeScratch;
import cn.alledor.support.trace.session.Sessions;
import cn.alledor.support.trace.tracer.Tracer;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * 这个类的作用是用于缓存HTTP请求和响应体，并提供用于跟踪和记录HTTP请求和响应数据的功能。
 *
 */
@RequiredArgsConstructor
public class ContentCachingFilter extends OncePerRequestFilter {

    private final Tracer tracer;
    private final FacadeScratch facadeScratch;

    /**
     * 在doFilterInternal方法中，这个过滤器首先通过Sessions.set设置会话信息，然后根据请求的Content-Type来决定如何包装请求。如果请求包含文件上传，使用StandardMultipartHttpServletRequest来包装请求，否则使用ContentCachingRequestWrapper。
     *
     * @param request     http请求
     * @param response    http响应
     * @param filterChain 过滤器链
     */
    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request
            , @NonNull HttpServletResponse response
            , @NonNull FilterChain filterChain) throws IOException, ServletException {
        //根据请求设置会话信息
        Sessions.set(facadeScratch.sessionPayload(request));

        // 支持handle文件上传
        final HttpServletRequest wrappedRequest;
        // MediaType.valueOf throws on a malformed Content-Type and multipart parsing can fail, so
        // the session is dropped before rethrowing; otherwise it would stay on this container
        // thread for the next request it serves.
        try {
            // Parameters are ignored by the match: "multipart/form-data; boundary=x" takes the
            // multipart wrapper, while "application/json" or a missing header takes the caching
            // wrapper.
            wrappedRequest = StringUtils.hasLength(request.getContentType())
                    && MediaType.MULTIPART_FORM_DATA.isCompatibleWith(MediaType.valueOf(request.getContentType()))
                    ? new StandardMultipartHttpServletRequest(request)
                    : new ContentCachingRequestWrapper(request);
        } catch (RuntimeException e) {
            Sessions.remove();
            throw e;
        }
        // 包装响应
        ContentCachingResponseWrapper contentCachingResponse = new ContentCachingResponseWrapper(response);
        try {

            filterChain.doFilter(wrappedRequest, contentCachingResponse);
        } finally {
            // The nested finally removes the session even when capture throws.
            try {
                //读取responseBody并存储
                tracer.capture(wrappedRequest, contentCachingResponse);
            } finally {
                Sessions.remove();
            }
        }
    }
}
