/*
 * Holds the global limits on connections, bandwidth and message size. Each limit is bound to a
 * configuration key and kept behind a Guava Supplier, so every getter reads the value the supplier
 * currently returns. The constraints sit on the getters, so validation checks what the suppliers
 * return rather than the fields themselves.
 */
package com.fenletor.hivemq.common.configuration;

import com.fenletor.hivemq.util.validator.annotation.Not;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.governator.annotations.Configuration;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class Throttling {

    /**
     * 268435456 is 256 * 1024 * 1024, the 256MB default named in the maxMessageSize documentation.
     * It is also the upper bound on getMessageSizeLimit.
     */
    private static final long MQTT_DEFAULT_PACKAGE_LIMIT = 268435456L;

    Throttling(){
    }

    @Configuration (value = "global.maxConnections", documentation = "Maximum allowed concurrent connections. Use -1 for unlimited connections")
    private Supplier<Long> maxConnections = Suppliers.ofInstance(-1L);

    @Configuration(value="global.ingoingLimit", documentation = "Maximum kb/s for ingoing traffic. Use 0 if you don't want to throttle ingoing traffic")
    private Supplier<Long> ingoingLimitKb = Suppliers.ofInstance(0L);

    @Configuration(value="global.outgoingLimit", documentation = "Maximum kb/s for outgoing traffic. Use 0 if you don't want to throttle outgoing traffic")
    private Supplier<Long> outgoingLimitKb = Suppliers.ofInstance(0L);

    @Configuration(value = "global.maxMessageSize", documentation = "Maximum message size. The MQTT default for a message is 256MB." +
            " If clients must publish messages which are smaller, a saner message size limit should be configured.", ignoreTypeMismatch = true)
    private Supplier<Long> messageSizeLimit = Suppliers.ofInstance(MQTT_DEFAULT_PACKAGE_LIMIT);

    @Min(-1L)
    @Not(0L)
    public long getMaxConnections() {
        return maxConnections.get();
    }

    @Min(0)
    public long getIngoingLimitKb() {
        return ingoingLimitKb.get();
    }

    @Min(0)
    public long getOutgoingLimitKb() {
        return outgoingLimitKb.get();
    }

    /**
     * The limit must lie between 1 and the 256MB default, so the default is also the largest value
     * allowed.
     */
    @Min(1)
    @Max(MQTT_DEFAULT_PACKAGE_LIMIT)
    public long getMessageSizeLimit() {
        return messageSizeLimit.get();
    }
}
