package com.fenletor.hivemq.spi.security;

/**
 * Kinds of per-client restriction. Values are Long bytes or bytes per second.
 */
public enum RestrictionType {
    MAX_PUBLISH_MESSAGE_SIZE,
    MAX_INCOMING_BYTES,
    MAX_OUTGOING_BYTES_SEC
}
