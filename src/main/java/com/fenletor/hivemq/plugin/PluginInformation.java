/*
 * Immutable value set once in the constructor. PluginInformationStore fills it from a plugin jar's
 * manifest or from fallbacks, so none of its fields is null when built there. It has no equals or
 * hashCode, so two entries with the same values stay distinct in a set.
 */
package com.fenletor.hivemq.plugin;

/**
 * Name, version, description and author of a loaded plugin.
 */
public class PluginInformation {

    private final String name;
    private final String version;
    private final String description;
    private final String author;

    public PluginInformation(final String name, final String version, final String description, final String author) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.author = author;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }
}
