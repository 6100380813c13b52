/*
 * Request of type HELLO with only the shared single-request fields; it is not batchable because it
 * extends SinglePaygRequest directly.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import org.joda.time.DateTime;

public class HELLOPaygRequest extends SinglePaygRequest {

    public HELLOPaygRequest(final String uuid, final DateTime timestamp, final String apiKey, final String version, final String hivemqId, final String mamcAddresses) {
        super(PaygRequestType.HELLO, uuid, timestamp, apiKey, version, hivemqId, mamcAddresses);
    }
}
