/*
 * Registers the default beans of the trace feature when trace.enabled is "true" or unset, after
 * Jackson auto-configuration. Each default collaborator (scratch, repository, serializer, tracer)
 * backs off when the application defines its own bean of that type. The tracer is assembled from
 * the other three plus the bound TraceProperties. A filter registration then puts a
 * ContentCachingFilter, holding that tracer and the same FacadeScratch, on every URL. A Tomcat
 * connector customizer is always registered alongside.
 */
package cn.alledor.support.trace.config;

import cn.alledor.support.trace.facade.FacadeScratch;
import cn.alledor.support.trace.facade.StandardFacadeScratch;
import cn.alledor.support.trace.filter.ContentCachingFilter;
import cn.alledor.support.trace.properties.TraceProperties;
import cn.alledor.support.trace.repository.ConsolePrintTraceRepository;
import cn.alledor.support.trace.repository.TraceRepository;
import cn.alledor.support.trace.serializer.StandardTraceSerializer;
import cn.alledor.support.trace.serializer.TraceSerializer;
import cn.alledor.support.trace.tracer.AroundDispatchTracer;
import cn.alledor.support.trace.tracer.Tracer;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * {@code TraceAutoConfiguration}作用是定义{@linkplain cn.alledor.support.trace.filter.ContentCachingFilter trace功能}的默认实现和加载流程
 */
@AutoConfigureAfter(value = JacksonAutoConfiguration.class)
@EnableConfigurationProperties(value = {TraceProperties.class})
@ConditionalOnProperty(name = "trace.enabled", havingValue = "true", matchIfMissing = true)
public class TraceAutoConfiguration {
    // Matches every path under the servlet context, so every request passes through the filter.
    private static final String matchOnWildcard = "/*";

    @Bean
    public TomcatConnectorCustomizer disableFacadeDiscard() {
        // Applied to each connector the embedded Tomcat creates; not conditional, so it is active
        // whenever this configuration is.
        return (connector) -> {
            connector.setAsyncTimeout(-1);                  // async timeout, off
            connector.setDiscardFacades(false);             // reuse facades
        };
    }

    // A single instance is injected into both the tracer and the filter, so they share its
    // geolocation cache and rate limiter.
    @Bean
    @ConditionalOnMissingBean(value = {FacadeScratch.class})
    public FacadeScratch eventScratch() {
        return new StandardFacadeScratch();
    }

    // Fallback used only when the context holds no other TraceRepository bean.
    @Bean
    @ConditionalOnMissingBean(value = {TraceRepository.class})
    public TraceRepository traceRepository() {
        return new ConsolePrintTraceRepository();
    }

    // Built on the context's ObjectMapper, which is why this configuration is ordered after
    // Jackson's auto-configuration.
    @Bean
    @ConditionalOnMissingBean(value = {TraceSerializer.class})
    public TraceSerializer traceSerializer(ObjectMapper objectMapper) {
        return new StandardTraceSerializer(objectMapper);
    }

    // Because each dependency is conditional, a custom FacadeScratch, repository or serializer is
    // picked up here without replacing the tracer.
    @Bean
    @ConditionalOnMissingBean(value = {Tracer.class})
    public Tracer tracer(FacadeScratch facadeScratch, TraceRepository traceRepository, TraceSerializer traceSerializer, TraceProperties traceProperties) {
        return new AroundDispatchTracer(facadeScratch, traceRepository, traceSerializer, traceProperties);
    }

    @Bean
    public FilterRegistrationBean<ContentCachingFilter> contentCachingFilter(Tracer tracer, FacadeScratch facadeScratch) {
        FilterRegistrationBean<ContentCachingFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new ContentCachingFilter(tracer, facadeScratch));
        registrationBean.addUrlPatterns(matchOnWildcard);
        // With the lowest precedence this filter runs after every other ordered filter and wraps
        // the request closest to the dispatch.
        registrationBean.setOrder(Ordered.LOWEST_PRECEDENCE);  // 执行顺序
        return registrationBean;
    }
}
