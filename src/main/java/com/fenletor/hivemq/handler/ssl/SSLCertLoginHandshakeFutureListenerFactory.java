package com.fenletor.hivemq.handler.ssl;

import javax.net.ssl.SSLEngine;

/**
 * Factory for {@link SSLCertLoginHandshakeFutureListener}
 *
 * We need one {@link SSLEngine} instance for one {@link SSLCertLoginHandshakeFutureListener}
 */
public interface SSLCertLoginHandshakeFutureListenerFactory {
    /**
     * Pass the engine of the channel whose handshake the listener will watch.
     */
    SSLCertLoginHandshakeFutureListener create(SSLEngine sslEngine);
}
