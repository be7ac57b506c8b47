/*
 * Template for building thread pools: implementations override only the getters they need.
 * toExecutor turns the current values into a started Spring ThreadPoolTaskExecutor, optionally
 * wrapped so that TransmittableThreadLocal values follow each submitted task.
 */
package cn.alledor.support.trace.model;

import cn.hutool.core.thread.RejectPolicy;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Executor;

import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.scheduling.concurrent.ExecutorConfigurationSupport;

public interface ExecutorProvider {

    default Integer getCoreSize() {
        return 16;
    }

    default Integer getMaxSize() {
        return 32;
    }

    default Integer getQueueCapacity() {
        return 16;
    }

    default Integer getKeepAliveSeconds() {
        return 60;
    }

    default Integer getAwaitTerminationSeconds() {
        return 60;
    }

    default String getThreadNamePrefix() {
        return "task-";
    }

    default RejectPolicy getRejectedExecutionHandler() {
        return RejectPolicy.CALLER_RUNS;
    }

    /**
     * With the defaults, work beyond 16 running threads is queued up to 16 tasks, and then the
     * pool grows to 32 threads; a 49th concurrent task runs on the caller. Core threads may time
     * out after the keep-alive. The last customizer calls initialize, so the pool is usable
     * without Spring lifecycle callbacks.
     */
    default Executor toExecutor() {
        return new ThreadPoolTaskExecutorBuilder()
                .corePoolSize(getCoreSize())
                .maxPoolSize(getMaxSize())
                .queueCapacity(getQueueCapacity())
                .threadNamePrefix(getThreadNamePrefix())
                .customizers(e -> e.setAllowCoreThreadTimeOut(true))
                .additionalCustomizers(e -> e.setKeepAliveSeconds(getKeepAliveSeconds()))
                .additionalCustomizers(e -> e.setAwaitTerminationSeconds(getAwaitTerminationSeconds()))
                .additionalCustomizers(e -> e.setRejectedExecutionHandler(getRejectedExecutionHandler().getValue()))
                .additionalCustomizers(ExecutorConfigurationSupport::initialize)
                .build();
    }

    default Executor toExecutor(boolean ttlEnhance) {
        return ttlEnhance ? TtlExecutors.getTtlExecutor(toExecutor()) : toExecutor();
    }
}
