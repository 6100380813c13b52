/*
 * Request of type BYE that adds the last price category to the single-request fields; because it
 * extends SinglePaygRequest directly and not BatchableRequest, it cannot be put into a
 * BatchPaygRequest.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public class BYEPaygRequest extends SinglePaygRequest {

    private final String lastPriceCategory;

    public BYEPaygRequest(final String uuid, final DateTime timestamp, final String apiKey, final String version, final String hivemqId, final String mamcAddresses, final String lastPriceCategory) {
        super(PaygRequestType.BYE, uuid, timestamp, apiKey, version, hivemqId, mamcAddresses);
        this.lastPriceCategory = lastPriceCategory;
    }

    public String getLastPriceCategory() {
        return lastPriceCategory;
    }
}
