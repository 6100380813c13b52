/*
 * Holds the Guice injector, set by field injection or the setter, so other code can fetch it.
 */
package com.fenletor.hivemq.util;

import com.google.inject.Injector;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InjectorHolder {
    @Inject
    Injector injector;

    @SuppressWarnings("UnusedDeclaration")
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

    public Injector getInjector() {
        return injector;
    }
}
