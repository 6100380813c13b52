package com.fenletor.hivemq.spi.topic.sys;

/**
 * STANDARD entries are published periodically, STATIC ones only on subscription.
 */
public enum Type {
    STANDARD,
    STATIC
}
