/*
 * Publishes the connected-client count as a STANDARD $SYS topic entry whose value comes from the
 * injected HiveMQStatistics.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import javax.inject.Inject;

public class ConnectedClients implements SYSTopicEntry {

    private final HiveMQStatistics statistics;

    @Inject
    public ConnectedClients(final HiveMQStatistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public String topic() {
        return "$SYS/broker/clients/connected";
    }

    @Override
    public Supplier<byte[]> payload() {
        // Each call builds a new supplier that holds no value of its own and reads the statistics
        // on every get, so each payload reflects the count at that moment.
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                // String concatenation turns the long into decimal text; for example, 42 active
                // clients become the UTF-8 bytes of "42".
                return ("" + statistics.getActiveClients()).getBytes(Charsets.UTF_8);
            }
        };
    }

    @Override
    public Type type() {
        return Type.STANDARD;
    }

    @Override
    public String description() {
        return "The number of currently connected clients.";
    }
}
