/*
 * Finds concrete implementations of a given type in a list of plugin locations. For each URL it
 * creates a class loader whose parent is the wanted type's loader, lists the class names in the
 * jar or folder, and loads each one without initializing it. It keeps the classes that are
 * assignable to the type and are neither interfaces nor abstract. A location that cannot be read
 * is logged and skipped as a whole, while a single class that fails to load is skipped alone, so
 * the result holds whatever could be found.
 */
package com.fenletor.hivemq.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads plugin classes: each URL (a jar file or a classes folder) gets its own class loader, and
 * every concrete class in it that is a subclass of the wanted type is returned.
 */
public class PluginLoader {

    private static final Logger log = LoggerFactory.getLogger(PluginLoader.class);

    public <T> Collection<Class<? extends T>> loadFromUrls(final Class<T> type, final Collection<URL> urls) {
        final List<Class<? extends T>> classes = new ArrayList<>();
        for (final URL url : urls) {
            try {
                // The parent is the wanted type's loader, so the plugin's classes resolve that
                // type to the same Class object and isAssignableFrom can match.
                final URLClassLoader classLoader = new URLClassLoader(new URL[]{url}, type.getClassLoader());
                for (final String className : classNames(new File(url.toURI()))) {
                    final Class<?> clazz;
                    try {
                        // Passing false runs no static initializers, since classes are only
                        // inspected here.
                        clazz = Class.forName(className, false, classLoader);
                    } catch (final ClassNotFoundException | LinkageError e) {
                        log.debug("Could not load class {} from {}", className, url, e);
                        continue;
                    }
                    // Skips interfaces and abstract classes, which cannot be instantiated; the
                    // type itself, if present in the jar, passes this check only when it is
                    // concrete.
                    if (type.isAssignableFrom(clazz) && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
                        log.debug("Found {} {} in {}", type.getSimpleName(), className, url);
                        classes.add(clazz.asSubclass(type));
                    }
                }
            } catch (final IOException | URISyntaxException | IllegalArgumentException e) {
                log.error("Could not load plugin from {}", url, e);
            }
        }
        return classes;
    }

    private static List<String> classNames(final File file) throws IOException {
        final List<String> names = new ArrayList<>();
        if (file.isDirectory()) {
            final Path root = file.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                // Paths are made relative to the root and use '/' so toClassName handles them like
                // jar entry names; for example, root/com/x/A.class becomes com/x/A.class.
                for (final Path path : paths.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                    names.add(toClassName(root.relativize(path).toString().replace(File.separatorChar, '/')));
                }
            }
        } else {
            try (JarFile jarFile = new JarFile(file)) {
                final Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    final String name = entries.nextElement().getName();
                    if (name.endsWith(".class")) {
                        names.add(toClassName(name));
                    }
                }
            }
        }
        return names;
    }

    private static String toClassName(final String path) {
        // Cuts the six-character ".class" suffix and turns slashes into dots, so com/x/A.class
        // becomes com.x.A and a nested class keeps its $ name, as in com.x.A$B.
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
