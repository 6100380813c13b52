/*
 * Marks the single requests that may be grouped into a BatchPaygRequest; in the shown code
 * HEARTBEATPaygRequest and PRICECATEGORYCHANGEPaygRequest extend it, and it adds no state.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public abstract class BatchableRequest extends SinglePaygRequest {

    protected BatchableRequest(final PaygRequestType type, final String uuid, final DateTime timestamp, final String apiKey, final String version, final String hivemqId, final String hashedMacAddresses) {
        super(type, uuid, timestamp, apiKey, version, hivemqId, hashedMacAddresses);
    }
}
