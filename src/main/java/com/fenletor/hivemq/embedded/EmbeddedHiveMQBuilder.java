/*
 * Collects the settings for an embedded broker: its properties, plugin URLs and a logback
 * configuration stream. On create it applies the logging configuration, then hands the properties
 * and plugin URLs to EmbeddedBootstrap. The defaults are an empty property map, no plugins and the
 * logback-embedded.xml resource from the class path.
 */
package com.fenletor.hivemq.embedded;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder to create an embedded HiveMQ
 */
public class EmbeddedHiveMQBuilder {

    private static final Logger log = LoggerFactory.getLogger(EmbeddedHiveMQBuilder.class);

    private Map<String, String> properties;
    private InputStream logbackXML;
    private Collection<URL> plugins;


    public EmbeddedHiveMQBuilder() {
        properties = new HashMap<String, String>(0);
        logbackXML = getClass().getClassLoader().getResourceAsStream("logback-embedded.xml");
        plugins = new ArrayList<URL>();
    }

    public EmbeddedHiveMQBuilder withProperties(Map<String, String> properties) {
        // The map is stored as given and first read when create runs, so changes made to it before
        // then still take effect.
        this.properties = properties;
        return this;
    }

    public EmbeddedHiveMQBuilder withPlugins(Collection<URL> plugins) {
        this.plugins = plugins;
        return this;
    }

    /**
     * If the file is missing, the error is only logged and the previously set logging
     * configuration stays in use; otherwise the stream of the previous one is closed.
     */
    public EmbeddedHiveMQBuilder enableLogging(File logbackXMLLocation) {
        try {
            final InputStream previous = logbackXML;
            logbackXML = new FileInputStream(logbackXMLLocation);
            Closeables.closeQuietly(previous);
        } catch (FileNotFoundException e) {
            log.error("File not found", e);
        }
        return this;
    }

    public EmbeddedHiveMQ create() {

        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            // reset drops the current logback configuration, so only the chosen file or resource
            // applies.
            context.reset();
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            configurator.doConfigure(logbackXML);
        } catch (JoranException je) {
            // StatusPrinter will handle this
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed whether or not configuring succeeded, and the broker is built
            // even if logging setup failed.
            Closeables.closeQuietly(logbackXML);
        }
        // Problems recorded in the context status list, including those behind a JoranException,
        // are printed here.
        StatusPrinter.printInCaseOfErrorsOrWarnings(context);

        return EmbeddedBootstrap.createEmbeddedHiveMQ(plugins, properties);

    }




}
