package com.fenletor.hivemq.spi.security;

/**
 * A restriction that applies to a client after login, e.g. a maximum message size in bytes.
 */
public class Restriction {

    private final RestrictionType type;
    private final Long value;

    public Restriction(final RestrictionType type, final Long value) {
        this.type = type;
        this.value = value;
    }

    public RestrictionType getType() {
        return type;
    }

    public Long getValue() {
        return value;
    }
}
