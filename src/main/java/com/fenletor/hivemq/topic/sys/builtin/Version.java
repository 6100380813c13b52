/*
 * Publishes the broker version, read once from the configuration meta data, as "HiveMQ " followed
 * by the version on a $SYS topic.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import javax.inject.Inject;

public class Version implements SYSTopicEntry {

    private final String version;

    @Inject
    public Version(final Configurations configurations) {
        // The version is read once, when the entry is constructed, and later configuration changes
        // do not reach it.
        this.version = configurations.meta().getVersion();
    }

    @Override
    public String topic() {
        return "$SYS/broker/version";
    }

    @Override
    public Supplier<byte[]> payload() {
        // Suppliers.ofInstance hands back the same byte array on every get(), unlike the other
        // entries, which build new bytes per read.
        return Suppliers.ofInstance(("HiveMQ " + version).getBytes(Charsets.UTF_8));
    }

    @Override
    public Type type() {
        return Type.STATIC;
    }

    @Override
    public String description() {
        return "The HiveMQ version. Only published on subscription";
    }
}
