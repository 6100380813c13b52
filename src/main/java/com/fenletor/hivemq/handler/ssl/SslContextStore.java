/*
 * Singleton cache that maps an SSL configuration to the SSLContext built for it, so
 * SSLServerContext can reuse contexts. Keys match through SSL's equals and hashCode. The
 * ConcurrentHashMap rejects null keys and values with a NullPointerException.
 */
package com.fenletor.hivemq.handler.ssl;

import com.fenletor.hivemq.common.configuration.SSL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;
import javax.net.ssl.SSLContext;

@Singleton
public class SslContextStore {

    private final Map<SSL, SSLContext> sslContextMap;

    public SslContextStore() {
        sslContextMap = new ConcurrentHashMap<SSL, SSLContext>();
    }

    public boolean contains(SSL ssl) {
        return sslContextMap.containsKey(ssl);
    }

    /**
     * Checks values by a linear scan, not by a key lookup.
     */
    public boolean contains(SSLContext sslContext) {
        return sslContextMap.containsValue(sslContext);
    }

    public SSLContext get(SSL ssl) {
        return sslContextMap.get(ssl);
    }

    public void put(SSL ssl, SSLContext sslContext) {
        sslContextMap.put(ssl, sslContext);
    }

    public void remove(SSL ssl) {
        sslContextMap.remove(ssl);
    }
}
