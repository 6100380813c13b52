/*
 * Publishes the total of received MQTT messages of every type as a STANDARD $SYS topic entry, read
 * from the injected HiveMQStatistics.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import javax.inject.Inject;

public class TotalMessagesReceived implements SYSTopicEntry {

    private final HiveMQStatistics statistics;

    @Inject
    public TotalMessagesReceived(final HiveMQStatistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public String topic() {
        return "$SYS/broker/messages/received";
    }

    @Override
    public Supplier<byte[]> payload() {
        // The supplier reads getMessagesReceived on every get instead of capturing a value, so the
        // payload tracks the live counter.
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                // The long turns into decimal text encoded as UTF-8; for example, 250 messages
                // become the three bytes of "250".
                return ("" + statistics.getMessagesReceived()).getBytes(Charsets.UTF_8);
            }
        };
    }

    @Override
    public Type type() {
        return Type.STANDARD;
    }

    @Override
    public String description() {
        return "The total number of MQTT messages of any type received since the broker started.";
    }
}
