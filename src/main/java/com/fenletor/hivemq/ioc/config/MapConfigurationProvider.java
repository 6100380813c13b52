package com.fenletor.hivemq.ioc.config;

import com.netflix.governator.configuration.PropertiesConfigurationProvider;

import java.util.Map;
import java.util.Properties;

/**
 * Serves the {@link com.netflix.governator.annotations.Configuration} keys from a map, as the
 * embedded broker is configured.
 */
public class MapConfigurationProvider extends PropertiesConfigurationProvider {

    public MapConfigurationProvider(final Map<String, String> config) {
        super(toProperties(config));
    }

    private static Properties toProperties(final Map<String, String> config) {
        final Properties properties = new Properties();
        properties.putAll(config);
        return properties;
    }
}
