/*
 * Holds internal tuning values: the timer wheel, executor threads and memory limits, callback
 * thread pools, memory mode and the cluster connect timeout, each read from a property by
 * Governator. The lower bounds are placed on the getters rather than on the fields, so Bean
 * Validation checks each property value as it is read through its getter.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;

import javax.validation.constraints.Min;

public class Internal {
    Internal(){}

    /**
     * The getters bound both the tick length and the tick count to at least 10; with the defaults,
     * one turn of the wheel spans 1024 × 100 = 102400 tick units.
     */
    @Configuration(value = "timer.wheelTickDuration", ignoreTypeMismatch = true)
    private long timerTickWheelDuration = 100;

    @Configuration(value = "timer.ticksPerWheel", ignoreTypeMismatch = true)
    private int timerTicksPerWheel = 1024;

    @Configuration(value = "executorservice.threads", ignoreTypeMismatch = true)
    private int executorServiceThreads = 16;

    /**
     * Both memory limits may be 0 under their getter bounds, and both default to 500000.
     */
    @Configuration(value = "executorservice.maxChannelMemory", ignoreTypeMismatch = true)
    private long executorServiceMaxChannelMemory = 500000;

    @Configuration(value = "executorservice.maxMemory", ignoreTypeMismatch = true)
    private long executorServiceMaxMemory = 500000;

    /**
     * The properties from here on have no ignoreTypeMismatch, and memoryMode is the only value in
     * the class whose getter has no bound.
     */
    @Configuration("callbackexecutor.asyncThreads")
    private int asyncCallbackExecutorThreads = 10;

    @Configuration("scheduledcallbacks.threads")
    private int scheduledCallbacksThreads = 2;

    @Configuration("memoryMode")
    private boolean memoryMode = false;

    @Configuration("clusterConnectTimeout")
    private int clusterConnectTimeout = 30000;

    @Min(10L)
    public long getTimerTickWheelDuration() {
        return timerTickWheelDuration;
    }

    @Min(10L)
    public int getTimerTicksPerWheel() {
        return timerTicksPerWheel;
    }

    @Min(1)
    public int getExecutorServiceThreads() {
        return executorServiceThreads;
    }

    @Min(0)
    public long getExecutorServiceMaxChannelMemory() {
        return executorServiceMaxChannelMemory;
    }

    @Min(0)
    public long getExecutorServiceMaxMemory() {
        return executorServiceMaxMemory;
    }

    @Min(1)
    public int getAsyncCallbackExecutorThreads() {
        return asyncCallbackExecutorThreads;
    }

    @Min(1)
    public int getScheduledCallbacksThreads() {
        return scheduledCallbacksThreads;
    }

    @Min(1)
    public int getClusterConnectTimeout() {
        return clusterConnectTimeout;
    }

    public boolean isMemoryMode() {
        return memoryMode;
    }
}
