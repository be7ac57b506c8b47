/*
 * Default FacadeScratch that turns wrapped servlet requests and responses into serializable
 * payloads and resolves the client's location. Request payloads come from multipart parameters
 * plus file metadata, else the cached body, else query or form parameters. Response payloads
 * become file metadata when Content-Disposition is set, otherwise the cached body as text.
 * Location lookups pass a private-address check, a bounded expiring cache and a token bucket
 * before calling the remote service over HTTP. Each of the four geolocation paths that cannot
 * deliver a location falls back to an unreachable location for that IP. Cache and bucket are
 * instance state shared by all requests.
 */
package cn.alledor.support.trace.facade;

import cn.hutool.core.net.Ipv4Util;
import cn.hutool.core.net.URLDecoder;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.servlet.JakartaServletUtil;
import cn.alledor.support.trace.domain.Geolocation;
import cn.alledor.support.trace.model.IpApiGeolocation;
import cn.alledor.support.trace.model.IpGeolocation;
import cn.alledor.support.trace.model.MultipartFileItem;
import cn.alledor.support.trace.session.SessionPayload;
import cn.alledor.support.trace.session.StandardSessionPayload;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.github.bucket4j.Bucket;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.util.http.fileupload.util.FileItemHeadersImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * {@link FacadeScratch}的默认实现: 读取缓存的请求/响应数据, 并查询客户端的地理位置信息。
 */
public class StandardFacadeScratch implements FacadeScratch {
    /**
     * Dedicated client with a 30 s connect and 5 min read timeout; String converters are set to
     * UTF-8 so text responses are not decoded with another default charset.
     */
    private final RestTemplate restTemplate = new RestTemplateBuilder()
        .requestFactory(JdkClientHttpRequestFactory.class)
        .connectTimeout(Duration.ofSeconds(30))
        .readTimeout(Duration.ofMinutes(5))
        .customizers(c -> c.getMessageConverters().forEach(cvt -> {
            if (cvt instanceof StringHttpMessageConverter shc) {
                shc.setDefaultCharset(StandardCharsets.UTF_8);
            }
        }))
        .build();
    /**
     * Keeps at most 10,000 lookups for 4 hours after insertion; only successful results are ever
     * put, so failures are retried on later requests.
     */
    private final Cache<String, IpGeolocation> cachedGeolocation =
        Caffeine.newBuilder()
            .maximumSize(10_000)  // 设置缓存最大容量
            .expireAfterWrite(Duration.ofHours(4))  // 设置写入后缓存有效期
            .build();
    /**
     * Allows a burst of 40 lookups, then refills 40 per minute spread evenly, about one token
     * every 1.5 s.
     */
    private final Bucket limiterBucket =
        Bucket.builder()
            .addLimit(bbc -> bbc.capacity(40)
                .refillGreedy(40, Duration.ofMinutes(1))
                .initialTokens(40))
            .build();

    @Override
    public Serializable payload(HttpServletRequest request) {
        // Multipart is checked first: parameter values go into the map by name, then each file
        // field adds name, type and size entries under its name, so a field with both text and
        // files keeps both. File contents are never read.
        if (request instanceof MultipartHttpServletRequest mhr) {
            final MultiValueMap<String, Object> parameters =
                Collections.list(request.getParameterNames()).stream()
                    .<MultiValueMap<String, Object>>collect(LinkedMultiValueMap::new, (m, n) -> m.put(n, List.of(mhr.getParameterValues(n))), Map::putAll);

            mhr.getMultiFileMap()
                .forEach((n, fs) ->
                    parameters.addAll(n,
                        fs.stream()
                            .map(f -> new MultipartFileItem(f.getOriginalFilename(), f.getContentType(), f.getSize()))
                            .toList()
                    )
                );

            // The cast holds because LinkedMultiValueMap itself implements Serializable.
            return (Serializable) parameters;
        }
        else if (request instanceof ContentCachingRequestWrapper ccr) {
            // The wrapper caches only bytes the application already read, so the body can be
            // empty; then parameters are the fallback, e.g. ?a=1&a=2 yields {a=[1, 2]}.
            final var body = ccr.getContentAsString();
            if (StringUtils.hasText(body)) {
                return body;
            } else if (!ccr.getParameterMap().isEmpty()) {
                return Collections.list(request.getParameterNames()).stream()
                    .<LinkedMultiValueMap<String, String>>collect(LinkedMultiValueMap::new, (m, n) -> m.put(n, List.of(request.getParameterValues(n))), Map::putAll);
            }
        }

        // Reached for other request types and for caching wrappers with neither body nor
        // parameters.
        return uncachedPayload;
    }

    @Override
    public Serializable payload(HttpServletResponse response) {
        // Only a caching wrapper exposes what was written; any other response yields the marker.
        if (response instanceof ContentCachingResponseWrapper ccr) {
            final var body = ccr.getContentAsByteArray();
            final var hcd = ccr.getHeader("Content-Disposition");  // inline; filename="12345.pdf"
            if (StringUtils.hasLength(hcd)) {
                // The file name is URL-decoded as UTF-8, so percent-encoded names come back
                // readable. A missing name stays null and a stray '%' is kept as it is.
                return new MultipartFileItem(
                    URLDecoder.decode(fu.getFileName(new FileItemHeadersImpl() {{ addHeader("Content-Disposition", hcd); }}), StandardCharsets.UTF_8),
                    response.getContentType(),
                    (long) body.length
                );
            } else if (ArrayUtil.isEmpty(body)) {
                // An empty body without Content-Disposition gives the marker, not an empty string.
                return uncachedPayload;
            } else {
                // Decoded with the platform default charset, not the response's declared encoding.
                return new String(body);
            }
        }

        return uncachedPayload;
    }

    private static final Logger log = LoggerFactory.getLogger(StandardFacadeScratch.class);

    @Override
    public IpGeolocation geolocation(HttpServletRequest request) {
        // The resolved IP is also the cache key for lookups.
        final var clientIp = JakartaServletUtil.getClientIP(request);

        try {
            // Private addresses return before the cache and bucket, so they never spend a token;
            // an address that cannot be parsed as IPv4 lands in the catch and gets the same
            // result.
            if (Ipv4Util.isInnerIP(clientIp)) {
                return new IpGeolocation.UnreachableGeolocation(clientIp);
            }
        }
        catch (Throwable t) {
            log.warn("不合法或无法解析的IP地址, {}: {}", clientIp, t.getMessage());
            return new IpGeolocation.UnreachableGeolocation(clientIp);
        }

        // A cache hit returns without consuming a token.
        var cached = this.cachedGeolocation.getIfPresent(clientIp);
        if (cached != null) {
            return cached;
        }

        try {
            // Over the rate limit no lookup is made and no thread waits for one; the IP stays
            // uncached, so a later request looks it up again.
            if (!this.limiterBucket.tryConsume(1)) {
                return new IpGeolocation.UnreachableGeolocation(clientIp);
            }

            // fields为所需字段的位掩码之和
            final var geolocationResponseEntity = this.restTemplate.getForEntity(
                URI.create(StrUtil.format("http://ip-api.com/json/{}?lang=en&fields=66846719", clientIp)),
                IpApiGeolocation.class);
            // A non-2xx code, empty body, or body status other than "success" all yield the
            // unreachable result and nothing is cached.
            if (!geolocationResponseEntity.getStatusCode().is2xxSuccessful() ||
                geolocationResponseEntity.getBody() == null ||
                !"success".equalsIgnoreCase(geolocationResponseEntity.getBody().status())) {
                return new IpGeolocation.UnreachableGeolocation(clientIp);
            }

            // Stored under the same IP string that was used for the lookup.
            final var next = new Geolocation(geolocationResponseEntity.getBody());
            this.cachedGeolocation.put(clientIp, next);
            return next;
        } catch (Throwable t) {
            // Timeouts, connection errors and unreadable bodies end here; the stack trace is
            // logged along with the message.
            log.warn("无法读取客户端地理位置信息: {}", t.getMessage(), t);
            return new IpGeolocation.UnreachableGeolocation(clientIp);
        }
    }

    @Override
    public SessionPayload sessionPayload(HttpServletRequest request) {
        // Returns a new StandardSessionPayload on each call; the request is not read.
        return new StandardSessionPayload();
    }
}
