/*
 * Encodes PUBLISH, PUBREL and PUBREC messages for the message flow MapDB maps and decodes them
 * back, writing and reading the fields in the same order. Any other message type is rejected on
 * write.
 */
package com.fenletor.hivemq.persistence.local.mapdb.serialization;

import com.fenletor.hivemq.spi.message.MessageWithID;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.QoS;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.Serializer;

/**
 * Stores the in-flight messages of the QoS flows: a type tag, the message id, the QoS number (-1
 * for none) and the duplicate flag; a PUBLISH adds retain flag, topic and payload.
 */
public class MessageWithIDSerializer implements Serializer<MessageWithID>, Serializable {
    private static final long serialVersionUID = 4139204719203472510L;

    private static final byte PUBLISH_TYPE = 0;
    private static final byte PUBREL_TYPE = 1;
    private static final byte PUBREC_TYPE = 2;

    @Override
    public void serialize(final DataOutput out, final MessageWithID value) throws IOException {
        if (value instanceof PUBLISH) {
            out.writeByte(PUBLISH_TYPE);
        } else if (value instanceof PUBREL) {
            out.writeByte(PUBREL_TYPE);
        } else if (value instanceof PUBREC) {
            out.writeByte(PUBREC_TYPE);
        } else {
            throw new IllegalArgumentException("Message flow can not store " + value.getClass().getSimpleName());
        }
        out.writeInt(value.getMessageId());
        out.writeInt(value.getQoS() == null ? -1 : value.getQoS().getQosNumber());
        out.writeBoolean(value.isDuplicateDelivery());
        if (value instanceof PUBLISH) {
            final PUBLISH publish = (PUBLISH) value;
            out.writeBoolean(publish.isRetain());
            // writeUTF puts a two-byte length before the topic, so a topic longer than 65535
            // encoded bytes throws.
            out.writeUTF(publish.getTopic());
            // For example, a PUBLISH with topic a/b and a 2-byte payload takes 1+4+4+1 header
            // bytes, 1 retain byte, 5 bytes for the topic, 4 for the length and 2 for the payload,
            // 22 bytes in all.
            out.writeInt(publish.getPayload().length);
            out.write(publish.getPayload());
        }
    }

    @Override
    public MessageWithID deserialize(final DataInput in, final int available) throws IOException {
        final byte type = in.readByte();
        final MessageWithID message;
        if (type == PUBLISH_TYPE) {
            message = new PUBLISH();
        } else if (type == PUBREL_TYPE) {
            message = new PUBREL();
        } else {
            message = new PUBREC();
        }
        message.setMessageId(in.readInt());
        final int qos = in.readInt();
        if (qos >= 0) {
            message.setQoS(QoS.valueOf(qos));
        }
        message.setDuplicateDelivery(in.readBoolean());
        if (message instanceof PUBLISH) {
            final PUBLISH publish = (PUBLISH) message;
            publish.setRetain(in.readBoolean());
            publish.setTopic(in.readUTF());
            // The length read here sizes the buffer, and readFully then fills it completely.
            final byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            publish.setPayload(payload);
        }
        return message;
    }

    @Override
    public int fixedSize() {
        // A value of -1 tells MapDB that the record size varies, since PUBLISH records grow with
        // their topic and payload.
        return -1;
    }
}
