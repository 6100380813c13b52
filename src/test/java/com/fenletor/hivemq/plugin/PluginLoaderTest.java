/*
 * Builds a plugin jar at test time and loads it. Three source files are written, compiled with the
 * system Java compiler against the test's own classpath, and packed into a jar whose manifest
 * carries a bundle name and version. A non-jar file is placed beside the jar.
 * PluginBootstrap.instantiateHiveMQModules is then expected to return only the concrete module,
 * and PluginInformationStore to report the manifest's name and version. A folder that does not
 * exist is expected to give an empty list.
 */
package com.fenletor.hivemq.plugin;

import com.fenletor.hivemq.ioc.bootstrap.PluginBootstrap;
import com.fenletor.hivemq.spi.HiveMQPluginModule;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class PluginLoaderTest {

    /**
     * TemporaryFolder gives each test fresh directories and removes them afterwards, so the
     * compiled classes and the jar never leak between runs.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void plugin_module_in_a_jar_is_found_instantiated_and_described() throws Exception {
        final File src = temporaryFolder.newFolder("src", "testplugin");
        final File classes = temporaryFolder.newFolder("classes");
        // TestModule is the one concrete HiveMQPluginModule. It names Entry as its entry point,
        // returns null configurations and configures nothing.
        write(new File(src, "TestModule.java"), "package testplugin;\n"
                + "public class TestModule extends com.fenletor.hivemq.spi.HiveMQPluginModule {\n"
                + "  protected Class<? extends com.fenletor.hivemq.spi.PluginEntryPoint> entryPointClass() { return Entry.class; }\n"
                + "  public com.google.inject.Provider<Iterable<? extends org.apache.commons.configuration.AbstractConfiguration>> getConfigurations() { return null; }\n"
                + "  protected void configurePlugin() {}\n"
                + "}\n");
        // AbstractModule is an abstract subclass of TestModule. The size-1 assertion below
        // requires the loader to leave it uninstantiated.
        write(new File(src, "AbstractModule.java"), "package testplugin;\n"
                + "public abstract class AbstractModule extends TestModule {}\n");
        write(new File(src, "Entry.java"), "package testplugin;\n"
                + "public class Entry extends com.fenletor.hivemq.spi.PluginEntryPoint {}\n");
        // JavaCompiler.run returns 0 on success, and null streams fall back to the standard ones.
        // Passing the test classpath lets the sources resolve the spi, Guice and
        // commons-configuration types.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"),
                new File(src, "TestModule.java").getPath(), new File(src, "AbstractModule.java").getPath(), new File(src, "Entry.java").getPath()));

        final File pluginFolder = temporaryFolder.newFolder("plugins");
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-Name and Bundle-Version are exactly what the PluginInformation assertions below
        // expect to read back.
        manifest.getMainAttributes().putValue("Bundle-Name", "Test Plugin");
        manifest.getMainAttributes().putValue("Bundle-Version", "1.2");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginFolder, "test-plugin.jar")), manifest)) {
            for (final String name : new String[]{"TestModule", "AbstractModule", "Entry"}) {
                // Entry names follow the package path so the class loader finds
                // testplugin.TestModule and the other classes inside the jar.
                jar.putNextEntry(new JarEntry("testplugin/" + name + ".class"));
                jar.write(Files.readAllBytes(new File(classes, "testplugin/" + name + ".class").toPath()));
                jar.closeEntry();
            }
        }
        // A plain file in the plugin folder. The single-module result below has to hold with it
        // present.
        write(new File(pluginFolder, "readme.txt"), "not a jar");

        final List<HiveMQPluginModule> modules = PluginBootstrap.instantiateHiveMQModules(pluginFolder);

        assertEquals(1, modules.size());
        assertEquals("testplugin.TestModule", modules.get(0).getClass().getName());
        // Exactly one module was returned, so iterator().next() takes its information without
        // further checks.
        final PluginInformation information = new PluginInformationStore(ImmutableSet.copyOf(modules)).getPluginsInformation().iterator().next();
        assertEquals("Test Plugin", information.getName());
        assertEquals("1.2", information.getVersion());

        // A missing folder is expected to give an empty list rather than an exception.
        assertEquals(0, PluginBootstrap.instantiateHiveMQModules(new File(pluginFolder, "missing")).size());
    }

    private static void write(final File file, final String content) throws Exception {
        // Writes the content as UTF-8, replacing any existing file.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
