/*
 * Publishes the broker's highest count of clients active at the same time on a $SYS topic, as
 * decimal text read from the statistics.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import javax.inject.Inject;

public class MaxConnectedClients implements SYSTopicEntry {

    private final HiveMQStatistics statistics;

    @Inject
    public MaxConnectedClients(final HiveMQStatistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public String topic() {
        return "$SYS/clients/maximum";
    }

    @Override
    public Supplier<byte[]> payload() {
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                // Concatenating with "" turns the count into decimal text, so 42 becomes the UTF-8
                // bytes of "42"; the value is read anew on each get().
                return ("" + statistics.getMaxActiveClients()).getBytes(Charsets.UTF_8);
            }
        };
    }

    @Override
    public Type type() {
        return Type.STANDARD;
    }

    @Override
    public String description() {
        return "The maximum number of active clients which were connected simultaneously.";
    }
}
