/*
 * Publishes the installed plugins as a JSON array of name and version objects, built from the
 * plugin information store each time the payload is read.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.plugin.PluginInformation;
import com.fenletor.hivemq.plugin.PluginInformationStore;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import javax.inject.Inject;

public class Plugins implements SYSTopicEntry {

    private final PluginInformationStore pluginInformationStore;

    @Inject
    public Plugins(final PluginInformationStore pluginInformationStore) {
        this.pluginInformationStore = pluginInformationStore;
    }

    @Override
    public String topic() {
        return "$SYS/broker/plugins";
    }

    @Override
    public Supplier<byte[]> payload() {
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("[");
                // The first flag puts a comma before every entry except the first, so two plugins
                // give [{"name":"a","version":"1"},{"name":"b","version":"2"}].
                boolean first = true;
                for (final PluginInformation pluginInformation : pluginInformationStore.getPluginsInformation()) {
                    if (!first){
                        stringBuilder.append(",");
                    }
                    // Name and version are appended as they are, with each value inside double
                    // quotes.
                    stringBuilder.append("{\"name\":\"").append(pluginInformation.getName()).append("\",")
                            .append("\"version\":\"").append(pluginInformation.getVersion()).append("\"}");
                    first = false;
                }
                // With no plugins the loop adds nothing and the payload is "[]".
                stringBuilder.append("]");
                return stringBuilder.toString().getBytes(Charsets.UTF_8);
            }
        };
    }

    @Override
    public Type type() {
        return Type.STATIC;
    }

    @Override
    public String description() {
        return "All installed HiveMQ plugins. Only published on subscription";
    }
}
