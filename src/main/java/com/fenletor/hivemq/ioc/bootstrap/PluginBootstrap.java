/*
 * Turns a plugin folder into plugin module instances in two steps: the folder's jar files become
 * URLs, a PluginLoader finds the HiveMQPluginModule classes in them, and the second overload
 * creates each class reflectively. A jar or module that fails is logged and left out, so startup
 * goes on with the others.
 */
package com.fenletor.hivemq.ioc.bootstrap;

import com.fenletor.hivemq.plugin.PluginLoader;
import com.fenletor.hivemq.spi.HiveMQPluginModule;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the plugin jars and creates their {@link HiveMQPluginModule}s.
 */
public class PluginBootstrap {

    private static final Logger log = LoggerFactory.getLogger(PluginBootstrap.class);

    /**
     * Every *.jar in the folder is searched for plugin modules. A missing folder gives no plugins.
     */
    public static List<HiveMQPluginModule> instantiateHiveMQModules(final File pluginFolder) {
        final List<URL> urls = new ArrayList<>();
        // listFiles returns null, not an empty array, when the folder does not exist or cannot be
        // read, which is the case checked next. Only the name is tested, and case-sensitively, so
        // "x.JAR" is not picked up.
        final File[] jars = pluginFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            log.debug("Plugin folder {} not found, starting without plugins", pluginFolder.getAbsolutePath());
            return new ArrayList<>();
        }
        for (final File jar : jars) {
            try {
                // A jar whose path cannot become a URL is logged and skipped; the remaining jars
                // are still handed to the loader.
                urls.add(jar.toURI().toURL());
            } catch (final MalformedURLException e) {
                log.error("Could not load plugin {}", jar.getAbsolutePath(), e);
            }
        }
        return instantiateHiveMQModules(new PluginLoader().loadFromUrls(HiveMQPluginModule.class, urls));
    }

    /**
     * Creates each module with its no-argument constructor; a module that cannot be created is skipped.
     */
    public static List<HiveMQPluginModule> instantiateHiveMQModules(final Collection<Class<? extends HiveMQPluginModule>> moduleClasses) {
        final List<HiveMQPluginModule> modules = new ArrayList<>();
        for (final Class<? extends HiveMQPluginModule> moduleClass : moduleClasses) {
            try {
                // getDeclaredConstructor also finds a private no-argument constructor, but
                // newInstance then throws IllegalAccessException. That exception, an abstract
                // class and a constructor that throws all end in the catch below, and that module
                // is skipped.
                modules.add(moduleClass.getDeclaredConstructor().newInstance());
                log.debug("Instantiated plugin module {}", moduleClass.getName());
            } catch (final ReflectiveOperationException | RuntimeException e) {
                log.error("Could not instantiate plugin module {}", moduleClass.getName(), e);
            }
        }
        return modules;
    }
}
