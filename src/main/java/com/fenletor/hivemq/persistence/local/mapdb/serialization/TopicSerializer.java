/*
 * Stores a topic subscription in a MapDB collection and reads it back. A record holds the topic
 * string followed by its QoS number as an int.
 */
package com.fenletor.hivemq.persistence.local.mapdb.serialization;

import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.Topic;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.Serializer;

public class TopicSerializer implements Serializer<Topic>, Serializable {
    private static final long serialVersionUID = -2916215146474961713L;

    @Override
    public void serialize(DataOutput out, Topic value) throws IOException {
        out.writeUTF(value.getTopic());
        out.writeInt(value.getQoS().getQosNumber());
    }

    @Override
    public Topic deserialize(DataInput in, int available) throws IOException {
        // The reads follow the write order; QoS.valueOf maps the stored number back to the enum.
        return new Topic(in.readUTF(), QoS.valueOf(in.readInt()));
    }

    @Override
    public int fixedSize() {
        return -1;
    }
}
