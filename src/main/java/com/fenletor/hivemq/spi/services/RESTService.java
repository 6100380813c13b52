package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.services.rest.RESTConfig;

/**
 * Starts and stops the REST server.
 */
public interface RESTService {

    void start(RESTConfig config) throws Exception;

    void stop();

    boolean isRunning();
}
