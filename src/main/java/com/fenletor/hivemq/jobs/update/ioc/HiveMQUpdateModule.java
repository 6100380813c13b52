/*
 * Binds what the update check needs under the HiveMQUpdate qualifier, which keeps these
 * ObjectMapper, Preferences and URI bindings apart from unqualified bindings of the same types in
 * the injector. StartUpdateCheck is built as soon as the injector is, and the client handler
 * exists only once.
 */
package com.fenletor.hivemq.jobs.update.ioc;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.ioc.annotations.HiveMQUpdate;
import com.fenletor.hivemq.jobs.update.StartUpdateCheck;
import com.fenletor.hivemq.jobs.update.client.HttpUpdateResponseClientHandler;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.URI;
import java.util.prefs.Preferences;

import javax.inject.Singleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Guice wiring of the update check. The update server's URI comes from global.updateServerUri.
 */
public class HiveMQUpdateModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ObjectMapper.class).annotatedWith(HiveMQUpdate.class).toInstance(new ObjectMapper());
        // Keeps the installation id ("hmqId") across restarts, per OS user.
        bind(Preferences.class).annotatedWith(HiveMQUpdate.class).toInstance(Preferences.userRoot().node("hivemqUpdate"));
        bind(HttpUpdateResponseClientHandler.class).in(Singleton.class);
        bind(StartUpdateCheck.class).asEagerSingleton();
    }

    @Provides
    @Singleton
    @HiveMQUpdate
    public URI updateURI(final Configurations configurations) {
        // URI.create throws IllegalArgumentException for a value that is not a valid URI; with
        // Singleton the string is parsed once and the same URI is reused.
        return URI.create(configurations.global().getUpdateServerUri());
    }
}
