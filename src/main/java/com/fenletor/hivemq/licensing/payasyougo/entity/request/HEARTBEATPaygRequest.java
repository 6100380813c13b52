/*
 * Batchable request of type HEARTBEAT that reports the current price category; its macAddresses
 * argument fills the hashedMacAddresses slot of SinglePaygRequest, so getHashedMacAddresses
 * returns it.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public class HEARTBEATPaygRequest extends BatchableRequest {

    private final String currentPriceCategory;

    public HEARTBEATPaygRequest(final String uuid, final DateTime timestamp, final String apiKey, final String version, final String hivemqId, final String macAddresses, final String currentPriceCategory) {
        super(PaygRequestType.HEARTBEAT, uuid, timestamp, apiKey, version, hivemqId, macAddresses);
        this.currentPriceCategory = currentPriceCategory;
    }

    public String getCurrentPriceCategory() {
        return currentPriceCategory;
    }
}
