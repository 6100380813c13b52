package com.fenletor.hivemq.spi.services.rest;

import java.util.Collection;

/**
 * Where the REST server listens and which resources it serves.
 */
public interface RESTConfig {

    int getPort();

    String getBindAddress();

    Collection<Class<?>> getResources();
}
