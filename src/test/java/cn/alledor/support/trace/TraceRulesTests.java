package cn.alledor.support.trace;

import cn.alledor.support.trace.domain.Performance;
import cn.alledor.support.trace.domain.Response;
import cn.alledor.support.trace.facade.StandardFacadeScratch;
import cn.alledor.support.trace.model.ExecutorProvider;
import cn.alledor.support.trace.properties.TraceProperties;
import cn.alledor.support.trace.serializer.StandardTraceSerializer;
import cn.alledor.support.trace.session.SessionPayload;
import cn.alledor.support.trace.session.Sessions;
import cn.alledor.support.trace.session.StandardSessionPayload;
import cn.alledor.support.trace.tracer.AroundDispatchTracer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.util.ContentCachingResponseWrapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

class TraceRulesTests {

    @AfterEach
    void clearSession() {
        Sessions.remove();
    }

    @Test
    void performanceWithoutEstablishTimeGivesMinusOne() {
        Performance measured = new Performance(new Date(1000), new Date(1500));
        assertThat(measured.duration()).isEqualTo(500);

        Performance unknown = new Performance(null, new Date(1500));
        assertThat(unknown.duration()).isEqualTo(-1);
        assertThat(unknown.establishTimestamp()).isEqualTo(-1);
        assertThat(unknown.closeTimestamp()).isEqualTo(1500);
    }

    @Test
    void responseWithoutStatusIsUnknown() {
        assertThat(new Response((HttpStatus) null, null, null).status()).isEqualTo(Response.Status.unknown);
    }

    @Test
    void serializerAnswersPlaceholderForWhatCannotBeSerialized() {
        assertThat(new StandardTraceSerializer(new ObjectMapper()).serialize(new Object())).isEqualTo("<N/A>");
    }

    @Test
    void sessionOfAnotherTypeIsRefused() {
        assertThat(Sessions.get(StandardSessionPayload.class)).isNull();
        assertThat(Sessions.traceId()).isNull();

        Sessions.set(new SessionPayload() {
            public String getTraceId() {
                return "other";
            }

            public Date getEstablishTime() {
                return null;
            }
        });
        assertThat(Sessions.traceId()).isEqualTo("other");
        assertThatThrownBy(() -> Sessions.get(StandardSessionPayload.class)).isInstanceOf(ClassCastException.class);
    }

    @Test
    void requestIsCompletedEvenWhenThePushFails() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAsyncSupported(true);
        new AroundDispatchTracer(new StandardFacadeScratch(), (trace, serializer, properties) -> {
            throw new IllegalStateException("store unavailable");
        }, new StandardTraceSerializer(new ObjectMapper()), new TraceProperties())
            .capture(request, new ContentCachingResponseWrapper(new MockHttpServletResponse()));
        await().dontCatchUncaughtExceptions().atMost(Duration.ofSeconds(10)).until(() -> !request.isAsyncStarted());
    }

    @Test
    void executorHasTheDefaultsAndCarriesTheSession() throws Exception {
        ThreadPoolExecutor pool = ((ThreadPoolTaskExecutor) new ExecutorProvider() { }.toExecutor()).getThreadPoolExecutor();
        assertThat(pool.getCorePoolSize()).isEqualTo(16);
        assertThat(pool.getMaximumPoolSize()).isEqualTo(32);
        assertThat(pool.getQueue().remainingCapacity()).isEqualTo(16);
        assertThat(pool.getKeepAliveTime(TimeUnit.SECONDS)).isEqualTo(60);
        assertThat(pool.allowsCoreThreadTimeOut()).isTrue();
        assertThat(pool.getRejectedExecutionHandler()).isInstanceOf(ThreadPoolExecutor.CallerRunsPolicy.class);
        pool.shutdown();

        Executor executor = new ExecutorProvider() { }.toExecutor(true);
        StandardSessionPayload session = new StandardSessionPayload();
        Sessions.set(session);
        assertThat(CompletableFuture.supplyAsync(Sessions::get, executor).get()).isSameAs(session);
    }
}
