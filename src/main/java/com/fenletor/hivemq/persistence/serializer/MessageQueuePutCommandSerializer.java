/*
 * Writes a message queue put command as topic, client, timestamp, id, QoS number and a
 * length-prefixed payload. It reads the same sequence back in order. Whatever concrete put command
 * was written, read always returns a MessageQueueClusterPutCommand.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterPutCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueuePutCommand;
import com.fenletor.hivemq.spi.message.QoS;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class MessageQueuePutCommandSerializer extends Serializer<MessageQueuePutCommand> {

    @Override
    public void write(Kryo kryo, Output output, MessageQueuePutCommand object) {
        output.writeString(object.getTopic());
        output.writeString(object.getClient());
        output.writeLong(object.getTimeStamp());
        output.writeString(object.getId());
        output.writeInt(object.getQos().getQosNumber());
        // The payload length precedes the bytes so read knows how many to take; a 5-byte payload
        // is stored as the int 5 followed by those 5 bytes.
        output.writeInt(object.getPayload().length);
        output.write(object.getPayload());
    }

    @Override
    public MessageQueuePutCommand read(Kryo kryo, Input input, Class<MessageQueuePutCommand> type) {
        String topic = input.readString();
        String client = input.readString();
        long timeStamp = input.readLong();
        String id = input.readString();
        // QoS is restored from the number written by getQosNumber.
        QoS qos = QoS.valueOf(input.readInt());
        int payloadLength = input.readInt();
        byte[] payload = input.readBytes(payloadLength);
        return new MessageQueueClusterPutCommand(topic, client, timeStamp, id, qos, payload);
    }

}
