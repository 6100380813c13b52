package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.security.CredentialsRealm;
import com.google.inject.AbstractModule;

import javax.inject.Singleton;

/**
 * Authentication and authorization of clients.
 */
public class SecurityModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CredentialsRealm.class).in(Singleton.class);
    }
}
