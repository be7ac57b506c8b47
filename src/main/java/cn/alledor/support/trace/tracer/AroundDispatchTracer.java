/*
 * Finishes a traced request. On the servlet thread it starts async mode, prepares the response
 * payload, flushes the cached body to the client and stamps the end time. It then builds the full
 * trace and pushes it to the repository on a background pool. Async mode keeps the request and
 * response usable after the servlet thread returns. The pool is TTL-wrapped, so the worker sees
 * the session the filter set even after the filter removes it.
 */
package cn.alledor.support.trace.tracer;

import cn.hutool.core.net.NetUtil;
import cn.alledor.support.trace.domain.Connection;
import cn.alledor.support.trace.domain.HttpServletTrace;
import cn.alledor.support.trace.domain.Performance;
import cn.alledor.support.trace.domain.Request;
import cn.alledor.support.trace.domain.Response;
import cn.alledor.support.trace.facade.FacadeScratch;
import cn.alledor.support.trace.model.ExecutorProvider;
import cn.alledor.support.trace.properties.TraceProperties;
import cn.alledor.support.trace.repository.TraceRepository;
import cn.alledor.support.trace.serializer.TraceSerializer;
import cn.alledor.support.trace.session.Sessions;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.ContentCachingResponseWrapper;

@RequiredArgsConstructor
public class AroundDispatchTracer implements Tracer {


    /**
     * Collaborators used inside the background task: facadeScratch extracts payloads and
     * geolocation, and the repository stores the trace using the serializer and properties.
     */
    private final FacadeScratch facadeScratch;
    private final TraceRepository traceRepository;
    private final TraceSerializer traceSerializer;
    private final TraceProperties traceProperties;


    /**
     * One pool per tracer, with default sizes and "tracer-" thread names. When 32 threads are busy
     * and 16 tasks are queued, CALLER_RUNS makes the servlet thread build and push the trace
     * itself.
     */
    private final Executor executor = new ExecutorProvider() {
        @Override
        public String getThreadNamePrefix() {
            return "tracer-";
        }
    }.toExecutor(true);

    /**
     * 开启请求异步模式，将缓存的响应体写回，并异步执行跟踪与持久化操作
     *
     * @param request  http请求
     * @param response http响应
     */
    @Override
    public void capture(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //开启请求异步模式
        AsyncContext asyncContext = request.startAsync(request, response);
        //预备响应体负载缓存
        Serializable preparedPayload = facadeScratch.payload(response);

        // The payload is prepared above, before this copy, because copyBodyToResponse sends the
        // cached bytes to the real response and then clears the wrapper's cache.
        if (response instanceof ContentCachingResponseWrapper ccr) {
            // 将缓存复制入响应
            ccr.copyBodyToResponse();
        }

        // 记录执行时长
        Performance performance = new Performance(
                // 此处会话建立时间在过滤器处已缓存
                Sessions.establishTime(),
                new Date()
        );

        // Everything inside runs on a pool thread, so header reads, the DNS lookup of the server
        // name and the repository write do not hold up the servlet thread; the exchange stays open
        // until complete is called.
        executor.execute(() -> {
                    try {
                        // Headers keep their order in LinkedMultiValueMap, each name mapped to all
                        // its values, and response header values are copied with List.copyOf.
                        // HttpStatus.resolve yields null for a code without a constant, such as
                        // 599. Sessions.traceId() here reads the snapshot TTL carried over from
                        // the filter.
                        traceRepository.push(
                                new HttpServletTrace(
                                        //此处TTL线程复制的值来自于ContentCachingFilter的Sessions.set(facadeScratch.sessionPayload(request));
                                        Sessions.traceId(),
                                        facadeScratch.geolocation(request),
                                        //连接相关信息
                                        new Connection(
                                                request.getScheme(),
                                                request.isSecure(),
                                                request.getServerName(),
                                                NetUtil.getIpByHost(request.getServerName()),
                                                request.getLocalPort(),
                                                request.getRequestURI(),
                                                request.getQueryString(),
                                                performance
                                        ),
                                        //获取请求相关信息
                                        new Request(
                                                request.getMethod(),
                                                request.getProtocol(),
                                                Collections.list(request.getHeaderNames())
                                                        .stream()
                                                        .collect(LinkedMultiValueMap::new,
                                                                (m, n) -> m.put(n, Collections.list(request.getHeaders(n))),
                                                                Map::putAll
                                                        ),
                                                facadeScratch.payload(request)
                                        ),
                                        new Response(
                                                HttpStatus.resolve(response.getStatus()),
                                                response.getHeaderNames()
                                                        .stream()
                                                        .collect(
                                                                LinkedMultiValueMap::new,
                                                                (m, n) -> m.put(n, List.copyOf(response.getHeaders(n))),
                                                                Map::putAll
                                                        ),
                                                preparedPayload
                                        )
                                ),
                                traceSerializer,
                                traceProperties
                        );
                    } finally {
                        // This ends the async cycle and releases the request, so it must come after
                        // push, and it runs even when building or pushing the trace fails.
                        asyncContext.complete();
                    }
                }
        );
    }
}
