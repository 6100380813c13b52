package com.fenletor.hivemq.spi.bridge;

/**
 * When a bridge connects: at broker start, once, on first use, or only when started by hand.
 */
public enum StartType {
    AUTOMATIC,
    ONCE,
    LAZY,
    MANUAL
}
