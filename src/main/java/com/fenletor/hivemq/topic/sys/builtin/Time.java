/*
 * Publishes the server's current time as text on a $SYS topic, taken anew on each read.
 */
package com.fenletor.hivemq.topic.sys.builtin;

import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import java.util.Date;

public class Time implements SYSTopicEntry {

    @Override
    public String topic() {
        return "$SYS/broker/time";
    }

    @Override
    public Supplier<byte[]> payload() {
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                // Date.toString formats the moment of each get() in the JVM's default time zone,
                // so the text depends on where the broker runs.
                return new Date().toString().getBytes(Charsets.UTF_8);
            }
        };
    }

    @Override
    public Type type() {
        return Type.STANDARD;
    }

    @Override
    public String description() {
        return "The current time on the server";
    }
}
