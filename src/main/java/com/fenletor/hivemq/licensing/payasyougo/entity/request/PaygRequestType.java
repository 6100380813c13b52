/*
 * Names the five request kinds and maps each one to the string used in JSON. getTypeString writes
 * a constant out, and forValue reads one back by scanning every constant.
 */
package com.fenletor.hivemq.licensing.payasyougo.entity.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

public enum PaygRequestType {

    HELLO("HELLO"),
    HEARTBEAT("HEARTBEAT"),
    BATCH("BATCH"),
    PRICE_CATEGORY_CHANGE("PRICE_CATEGORY_CHANGE"),
    BYE("BYE");

    private final String typeString;

    PaygRequestType(final String typeString) {
        this.typeString = typeString;
    }

    @JsonValue
    public String getTypeString() {
        return typeString;
    }

    /**
     * Matching is exact and case-sensitive, so "hello" fails. A null value matches nothing and
     * produces the message "null is not a valid PaygRequestType. Allowed values are ...".
     */
    @JsonCreator
    public static PaygRequestType forValue(final String value) {
        for (PaygRequestType type : PaygRequestType.values()) {
            if (type.getTypeString().equals(value)) {
                return type;
            }
        }
        final String allowedValues = Joiner.on(", ").join(getEnumValues());
        throw new IllegalArgumentException("" + value + " is not a valid PaygRequestType. Allowed values are " + allowedValues);
    }

    /**
     * Collects the type strings in declaration order, so the error lists "HELLO, HEARTBEAT, BATCH,
     * PRICE_CATEGORY_CHANGE, BYE".
     */
    private static List<String> getEnumValues() {
        final ImmutableList.Builder<String> enumValues = ImmutableList.builder();
        for (PaygRequestType paygRequestType : PaygRequestType.values()) {
            enumValues.add(paygRequestType.getTypeString());
        }
        return enumValues.build();
    }
}
