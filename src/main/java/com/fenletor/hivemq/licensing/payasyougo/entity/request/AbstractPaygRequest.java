/*
 * Root of the pay-as-you-go request hierarchy: it holds the four values every request carries.
 * Each subclass sets them once through the protected constructor and passes its own fixed
 * PaygRequestType.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public abstract class AbstractPaygRequest {

    private final PaygRequestType type;
    private final String uuid;
    private final DateTime timestamp;
    private final String apiKey;

    /**
     * No argument is checked here, so a null value is stored and later returned as is by its
     * getter.
     */
    protected AbstractPaygRequest(final PaygRequestType type, final String uuid, final DateTime timestamp, final String apiKey) {
        this.type = type;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.apiKey = apiKey;
    }

    public PaygRequestType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public String getApiKey() {
        return apiKey;
    }
}
