/*
 * Guice module that, once installed, wraps every @Profiled method on objects Guice creates in one
 * shared ProfiledInterceptor, which times each call.
 */
package com.fenletor.hivemq.aop.performance;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(ProfileModule.class);

    @Override
    protected void configure() {
        log.debug("Enabled profiling");
        bindInterceptor(
                Matchers.any(),
                Matchers.annotatedWith(Profiled.class),
                new ProfiledInterceptor()
        );
    }
}
