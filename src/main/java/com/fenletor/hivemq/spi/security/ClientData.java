package com.fenletor.hivemq.spi.security;


/**
 * What plugins see of a connected client.
 */
public interface ClientData {

    String getClientId();

    boolean isAuthenticated();

    boolean isAnonymous();
}
