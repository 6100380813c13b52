/*
 * Stores an MQTT last-will message in a MapDB collection and reads it back. A record holds the
 * will topic, the payload as Base64 text, the QoS number as an int and the retain flag, in that
 * order.
 */
package com.fenletor.hivemq.persistence.local.mapdb.serialization;

import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.common.io.BaseEncoding;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.Serializer;

public class LWTSerializer implements Serializer<LWT>, Serializable {
    public static final BaseEncoding BASE64 = BaseEncoding.base64();
    private static final long serialVersionUID = 727013373057313796L;

    @Override
    public void serialize(DataOutput out, LWT value) throws IOException {
        out.writeUTF(value.getWillTopic());
        out.writeUTF(BASE64.encode(value.getWillPayload()));
        out.writeInt(value.getQos().getQosNumber());
        out.writeBoolean(value.isRetain());
    }

    @Override
    public LWT deserialize(DataInput in, int available) throws IOException {
        // The reads follow the same order as the writes in serialize, so a change to either method
        // must change both.
        return new LWT(in.readUTF(),BASE64.decode(in.readUTF()),QoS.valueOf(in.readInt()),in.readBoolean());
    }

    @Override
    public int fixedSize() {
        // A size of -1 tells MapDB that records vary in length, because topic and payload lengths
        // differ.
        return -1;
    }
}
