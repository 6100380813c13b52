/*
 * Stores a PUBLISH message in a MapDB collection and rebuilds it on read. A record holds the
 * payload as Base64 text, the QoS number and the topic. Only these three fields survive a round
 * trip; any other state of the message comes back as the no-argument constructor leaves it.
 */
package com.fenletor.hivemq.persistence.local.mapdb.serialization;

import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.common.io.BaseEncoding;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.Serializer;

public class PublishSerializer implements Serializer<PUBLISH>, Serializable {
    public static final BaseEncoding BASE64 = BaseEncoding.base64();

    @Override
    public void serialize(DataOutput out, PUBLISH value) throws IOException {
        out.writeUTF(BASE64.encode(value.getPayload()));
        out.writeInt(value.getQoS().getQosNumber());
        out.writeUTF(value.getTopic());
    }

    @Override
    public PUBLISH deserialize(DataInput in, int available) throws IOException {
        final PUBLISH publish = new PUBLISH();
        // Values are read into locals in the order serialize wrote them: payload, QoS, then topic.
        // The setters after that can run in any order.
        final byte[] payload = BASE64.decode(in.readUTF());
        final QoS qos = QoS.valueOf(in.readInt());
        final String topic = in.readUTF();
        publish.setPayload(payload);
        publish.setQoS(qos);
        publish.setTopic(topic);
        return publish;
    }

    @Override
    public int fixedSize() {
        // -1 marks records as variable-length for MapDB.
        return -1;
    }
}
