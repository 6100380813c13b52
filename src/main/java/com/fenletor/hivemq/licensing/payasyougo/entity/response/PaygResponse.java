/*
 * Base of all response types: it holds the version, uuid, timestamp and signature, which Jackson
 * fills from the JSON keys of the same names.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.joda.time.DateTime;

public abstract class PaygResponse implements Serializable {

    /**
     * Parsed through ResponseVersion.forValue, so any value other than "V1" makes it throw.
     */
    @JsonProperty("responseVersion")
    private ResponseVersion responseVersion;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("timestamp")
    private DateTime timestamp;

    @JsonProperty("signature")
    private String signature;


    /**
     * Unlike the getters in PriceCategoryPaygResponse, these getters return null for a missing
     * field.
     */
    public ResponseVersion getResponseVersion() {
        return responseVersion;
    }

    public void setResponseVersion(final ResponseVersion responseVersion) {
        this.responseVersion = responseVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }
}
