/*
 * Kryo serializer that stores a retained message as its QoS number, the payload length and the raw
 * payload bytes, and rebuilds the message by reading the same three fields back.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.spi.message.QoS;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class RetainedMessageSerializer extends Serializer<RetainedMessage> {

    @Override
    public void write(Kryo kryo, Output output, RetainedMessage object) {
        output.writeInt(object.getQos().getQosNumber());
        output.writeInt(object.getMessage().length);
        output.write(object.getMessage());
    }

    @Override
    public RetainedMessage read(Kryo kryo, Input input, Class<RetainedMessage> type) {
        // Fields are read in the order write wrote them: QoS number, then length, then payload.
        // Changing the order on only one side breaks every stored message, and the length prefix
        // makes readBytes take exactly the payload.
        QoS qos = QoS.valueOf(input.readInt());
        int payloadLength = input.readInt();
        byte[] payload = input.readBytes(payloadLength);
        return new RetainedMessage(payload, qos);
    }

}
