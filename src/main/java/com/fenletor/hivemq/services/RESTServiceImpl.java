/*
 * Starts, stops and reports on an embedded REST server, taking the port, bind address and resource
 * classes from a RESTConfig. All three methods are synchronized on this instance, so a start
 * cannot interleave with a stop or a running check.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.rest.NettyRESTServer;
import com.fenletor.hivemq.spi.services.RESTService;
import com.fenletor.hivemq.spi.services.rest.RESTConfig;

import java.util.Collection;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the RESTService. Acts as a wrapper for the NettyRESTserver.
 */
public class RESTServiceImpl implements RESTService {

    private static Logger log = LoggerFactory.getLogger(RESTServiceImpl.class);

    private NettyRESTServer nettyRESTServer;

    @Inject
    public RESTServiceImpl(NettyRESTServer nettyRESTServer){
        this.nettyRESTServer = nettyRESTServer;
    }

    @Override
    public synchronized void start(final RESTConfig restConfig) throws Exception {
        final int port = restConfig.getPort();
        final String bindAddress = restConfig.getBindAddress();

        // The all-interfaces address only changes the log message; the address goes to the server
        // unchanged.
        if ("0.0.0.0".equals(bindAddress)) {
            log.info("Starting REST Server on port {} and binding to all interfaces", port);
        } else {
            log.info("Starting REST Server on port {} and binding on address {}", port, bindAddress);
        }

        nettyRESTServer.start(bindAddress, port);

        // Resources are registered after the server has started; if start throws, none are added
        // and the exception reaches the caller.
        Collection<Class<?>> resources = restConfig.getResources();
        nettyRESTServer.addResources(resources.toArray(new Class[resources.size()]));
    }

    @Override
    public synchronized void stop() {
        nettyRESTServer.stop();
    }

    @Override
    public synchronized boolean isRunning() {
        return nettyRESTServer.isRunning();
    }
}
