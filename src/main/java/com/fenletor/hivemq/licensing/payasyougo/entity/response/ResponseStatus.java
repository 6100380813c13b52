/*
 * Validity flag of a pricing response. forValue parses it from the exact strings "VALID" or
 * "INVALID", and toString gives the same string back.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.response;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ResponseStatus {

    INVALID("INVALID"),
    VALID("VALID");

    private final String status;

    ResponseStatus(final String status) {
        this.status = status;
    }

    @JsonCreator
    public static ResponseStatus forValue(final String value) {
        for (ResponseStatus responseStatus : ResponseStatus.values()) {
            if (responseStatus.status.equals(value)) {
                return responseStatus;
            }
        }
        throw new IllegalArgumentException("" + value + " is not a valid Response Status");
    }

    @Override
    public String toString() {
        return status;
    }
}
