/*
 * Stores a retained message in a MapDB collection and reads it back. A record holds the message
 * bytes as Base64 text followed by the QoS number as an int.
 */
package com.fenletor.hivemq.persistence.local.mapdb.serialization;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.common.io.BaseEncoding;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.Serializer;

public class RetainedMessageSerializer implements Serializer<RetainedMessage>, Serializable {
    public static final BaseEncoding BASE64 = BaseEncoding.base64();

    @Override
    public void serialize(DataOutput out, RetainedMessage value) throws IOException {
        out.writeUTF(BASE64.encode(value.getMessage()));
        out.writeInt(value.getQos().getQosNumber());
    }

    @Override
    public RetainedMessage deserialize(DataInput in, int available) throws IOException {
        // The payload string has to be read before the int, because that is the order serialize
        // writes them in.
        return new RetainedMessage(BASE64.decode(in.readUTF()),QoS.valueOf(in.readInt()));
    }

    @Override
    public int fixedSize() {
        // -1 marks records as variable-length.
        return -1;
    }
}
