/*
 * Format version of a response. Only V1 exists; getVersion writes it to JSON as "V1" and forValue
 * reads it back.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ResponseVersion {

    V1("V1");

    private final String version;

    ResponseVersion(final String version) {
        this.version = version;
    }

    @JsonValue
    public String getVersion() {
        return version;
    }

    @JsonCreator
    public static ResponseVersion forValue(final String value) {
        for (ResponseVersion responseVersion : ResponseVersion.values()) {
            if (responseVersion.getVersion().equals(value)) {
                return responseVersion;
            }
        }
        throw new IllegalArgumentException("" + value + " is not a valid Response Version");
    }

    @Override
    public String toString() {
        return version;
    }

}
