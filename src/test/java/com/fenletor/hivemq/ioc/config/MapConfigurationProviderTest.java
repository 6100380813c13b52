/*
 * Checks that string values from an in-memory map, given to the injector through the bootstrap
 * module, become typed configuration fields, and that a key with no entry or with a value that
 * cannot be parsed leaves its field at the default.
 */
package com.fenletor.hivemq.ioc.config;

import com.fenletor.hivemq.common.configuration.Global;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.ioc.bootstrap.EmbeddedConfigurationBootstrap;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;
import com.netflix.governator.guice.LifecycleInjector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MapConfigurationProviderTest {

    @Test
    public void map_values_reach_configuration_fields_and_missing_or_bad_keys_keep_defaults() {
        final Injector injector = LifecycleInjector.builder()
                .withBootstrapModule(new EmbeddedConfigurationBootstrap(ImmutableMap.of(
                        "global.port", "1999", "sys.enabled", "false", "executorservice.threads", "many")))
                .ignoringAllAutoBindClasses().build().createInjector();

        final Global global = injector.getInstance(Global.class);
        assertEquals(1999, global.getPort());
        assertFalse(global.isSysEnabled());
        // sys.interval is not in the map, so the default of 60 is expected.
        assertEquals(60, global.getSysInterval());
        // "many" is no number, so the thread count stays at 16.
        assertEquals(16, injector.getInstance(Internal.class).getExecutorServiceThreads());
    }
}
