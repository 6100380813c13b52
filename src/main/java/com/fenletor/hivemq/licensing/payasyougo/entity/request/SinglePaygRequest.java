/*
 * Adds the version, hivemqId and hashed MAC address string to the base request fields. Every
 * concrete request except BatchPaygRequest builds on it, and BatchedSinglePaygRequest holds its
 * entries as this type.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public abstract class SinglePaygRequest extends AbstractPaygRequest {

    private final String version;
    private final String hivemqId;
    private final String hashedMacAddresses;

    /**
     * Values are stored exactly as given, with no checks.
     */
    protected SinglePaygRequest(final PaygRequestType type, final String uuid, final DateTime timestamp, final String apiKey, final String version, final String hivemqId, final String hashedMacAddresses) {
        super(type, uuid, timestamp, apiKey);
        this.version = version;
        this.hivemqId = hivemqId;
        this.hashedMacAddresses = hashedMacAddresses;
    }


    public String getVersion() {
        return version;
    }

    public String getHivemqId() {
        return hivemqId;
    }

    public String getHashedMacAddresses() {
        return hashedMacAddresses;
    }

}
