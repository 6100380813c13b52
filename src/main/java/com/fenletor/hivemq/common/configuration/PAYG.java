/*
 * Holds the settings for talking to the PAYG server: the request timeout, communication logging,
 * scheduler threads, whether startup blocks until connected and for how long, and the server URI.
 * Governator fills each field from a "payg." property. The @Min bounds on the getters keep the
 * timeout, the thread count and the block time at 1 or above.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;

import javax.validation.constraints.Min;

public class PAYG {
	PAYG(){}

    /**
     * No unit is stated for this timeout; its getter requires it to be at least 1.
     */
    @Configuration(value = "payg.requestTimeout", ignoreTypeMismatch = true)
    private long requestTimeout = 5;

    @Configuration(value = "payg.communicationLog", ignoreTypeMismatch = true)
    private boolean communicationLog = false;

    @Configuration(value = "payg.schedulerThreads", ignoreTypeMismatch = true)
    private int schedulerThreads = 2;

    /**
     * Works together with maxBlockTime, whose documentation text caps the wait; that default of
     * 300 seconds is five minutes.
     */
    @Configuration(value = "payg.blockUntilConnected", ignoreTypeMismatch = true, documentation = "Blocks the application startup until HiveMQ is connected to the PAYG server. Useful if many clients" +
    		"try tro connect to the broker at startup")
    private boolean blockUntilConnected = false;

    @Configuration(value = "payg.maxBlockTime", documentation = "The maximum block time to wait for the PAYG server in seconds", ignoreTypeMismatch = true)
    private int maxBlockTime = 300;

    /**
     * The port must be given: the client connects to the URI's host and port.
     */
    @Configuration(value = "payg.serverUri", documentation = "The URI of the pay-as-you-go server, including its port", ignoreTypeMismatch = true)
    private String serverUri = "https://127.0.0.1:18443/v1/collect";

    @Min(1)
    public long getRequestTimeout() {
        return requestTimeout;
    }

    public boolean isCommunicationLog() {
        return communicationLog;
    }

    @Min(1)
    public int getSchedulerThreads() {
        return schedulerThreads;
    }

    public boolean isBlockUntilConnected() {
        return blockUntilConnected;
    }

    @Min(1)
    public int getMaxBlockTime() {
        return maxBlockTime;
    }

    public String getServerUri() {
        return serverUri;
    }
}
