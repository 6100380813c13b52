/*
 * Binds the credentials realm as a singleton and has Guice generate the factory for the listeners
 * that act on the client certificate after a TLS handshake.
 */
package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.handler.ssl.SSLCertLoginHandshakeFutureListenerFactory;
import com.fenletor.hivemq.security.CredentialsRealm;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import javax.inject.Singleton;

/**
 * Authentication and authorization of clients, by plugins and by client certificate.
 */
public class SecurityModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CredentialsRealm.class).in(Singleton.class);
        // FactoryModuleBuilder implements the factory interface: each create call builds a new
        // listener from the passed SSL engine plus injected dependencies.
        install(new FactoryModuleBuilder().build(SSLCertLoginHandshakeFutureListenerFactory.class));
    }
}
