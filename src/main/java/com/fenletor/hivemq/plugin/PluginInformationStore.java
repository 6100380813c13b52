/*
 * Builds the information of each injected plugin module once, at construction, and keeps it as an
 * unmodifiable set. For each module class it locates the class's code source and, if that is a
 * plain file, opens it as a jar and takes the manifest's main attributes. Any failure there is
 * only logged at debug level and leaves the attributes empty, so each field falls back to its
 * default.
 */
package com.fenletor.hivemq.plugin;

import com.fenletor.hivemq.spi.HiveMQPluginModule;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The information of every loaded plugin, read from the manifest of the plugin's jar
 * (Bundle-Name, Bundle-Version, Bundle-Description, Bundle-Vendor). A missing name is the plugin
 * module's class name.
 */
public class PluginInformationStore {

    private static final Logger log = LoggerFactory.getLogger(PluginInformationStore.class);

    private final Set<PluginInformation> pluginsInformation;

    @Inject
    PluginInformationStore(final Set<HiveMQPluginModule> pluginModules) {
        final ImmutableSet.Builder<PluginInformation> builder = ImmutableSet.builder();
        for (final HiveMQPluginModule pluginModule : pluginModules) {
            // Only the module's class is used, because its code source decides which jar's
            // manifest is read.
            builder.add(createInformation(pluginModule.getClass()));
        }
        pluginsInformation = builder.build();
    }

    public Set<PluginInformation> getPluginsInformation() {
        return pluginsInformation;
    }

    private static PluginInformation createInformation(final Class<?> moduleClass) {
        // Starts empty, so a classes folder, a jar without a manifest and a failed read all end
        // with the defaults.
        Attributes attributes = new Attributes();
        try {
            final URL location = moduleClass.getProtectionDomain().getCodeSource().getLocation();
            final File file = new File(location.toURI());
            // A directory has no jar manifest and is skipped.
            if (file.isFile()) {
                try (JarFile jarFile = new JarFile(file)) {
                    final Manifest manifest = jarFile.getManifest();
                    if (manifest != null) {
                        attributes = manifest.getMainAttributes();
                    }
                }
            }
        } catch (final IOException | RuntimeException | URISyntaxException e) {
            log.debug("Could not read the manifest of plugin {}", moduleClass.getName(), e);
        }
        return new PluginInformation(
                value(attributes, "Bundle-Name", moduleClass.getSimpleName()),
                value(attributes, "Bundle-Version", "unknown"),
                value(attributes, "Bundle-Description", ""),
                value(attributes, "Bundle-Vendor", ""));
    }

    private static String value(final Attributes attributes, final String name, final String defaultValue) {
        // An absent attribute gives null, which is replaced by the default; for example, a
        // manifest without Bundle-Version yields "unknown".
        final String value = attributes.getValue(name);
        return value != null ? value : defaultValue;
    }
}
