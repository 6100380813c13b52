/*
 * Batchable request that announces a new price category under the type PRICE_CATEGORY_CHANGE; it
 * can be sent alone or inside a BatchPaygRequest.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public class PRICECATEGORYCHANGEPaygRequest extends BatchableRequest {

    private final String newPriceCategory;

    public PRICECATEGORYCHANGEPaygRequest(final String uuid, final DateTime timestamp, final String apiKey, final String version, final String hivemqId, final String hashedMacAddresses, final String newPriceCategory) {
        super(PaygRequestType.PRICE_CATEGORY_CHANGE, uuid, timestamp, apiKey, version, hivemqId, hashedMacAddresses);
        this.newPriceCategory = newPriceCategory;
    }

    public String getNewPriceCategory() {
        return newPriceCategory;
    }

}
