package com.fenletor.hivemq.ioc.config;

import com.fenletor.hivemq.spi.util.PathUtils;
import com.netflix.governator.configuration.PropertiesConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of the standalone broker: the settings file in the config folder, overridden by
 * system properties of the same name. Without a settings file all defaults apply.
 */
public class ConfigBootstrapModule implements BootstrapModule {

    private static final Logger log = LoggerFactory.getLogger(ConfigBootstrapModule.class);

    public static final String CONFIG_FILE_NAME = "settings.properties";

    @Override
    public void configure(final BootstrapBinder binder) {
        final Properties properties = new Properties();
        final File configFile = new File(PathUtils.getHiveMQConfigFolder(), CONFIG_FILE_NAME);
        if (configFile.canRead()) {
            log.info("Loading configuration from {}", configFile.getAbsolutePath());
            try (InputStream inputStream = new FileInputStream(configFile)) {
                properties.load(inputStream);
            } catch (final IOException e) {
                log.error("Could not read configuration file {}, using defaults", configFile.getAbsolutePath(), e);
            }
        } else {
            log.info("No configuration file {} found, using defaults", configFile.getAbsolutePath());
        }
        // Governator keeps its providers in an unordered set, so the override is done in one provider
        properties.putAll(System.getProperties());
        binder.bindConfigurationProvider().toInstance(new PropertiesConfigurationProvider(properties));
    }
}
