/*
 * Publishes the broker uptime from the statistics as decimal text on a $SYS topic.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import javax.inject.Inject;

public class Uptime implements SYSTopicEntry {
    private final HiveMQStatistics statistics;

    @Inject
    public Uptime(final HiveMQStatistics hiveMQStatistics) {
        this.statistics = hiveMQStatistics;
    }

    @Override
    public String topic() {
        return "$SYS/broker/uptime";
    }

    @Override
    public Supplier<byte[]> payload() {
        // The uptime is read on each get(), so a supplier kept by a caller stays current.
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                // Concatenating with "" gives the decimal text of the value, so 3600 is sent as
                // the UTF-8 bytes of "3600".
                return ("" + statistics.getBrokerUptime()).getBytes(Charsets.UTF_8);
            }
        };
    }

    @Override
    public Type type() {
        return Type.STATIC;
    }

    @Override
    public String description() {
        return "The uptime of the broker in seconds. Only published on subscription";
    }
}
