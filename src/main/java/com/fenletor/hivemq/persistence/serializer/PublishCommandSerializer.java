/*
 * Serializes a publish cluster command as its QoS number, timestamp, topic and a length-prefixed
 * payload, and reads them back in that order to build a new command.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.communication.cluster.PublishClusterCommand;
import com.fenletor.hivemq.spi.message.QoS;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class PublishCommandSerializer extends Serializer<PublishClusterCommand> {


    @Override
    public void write(Kryo kryo, Output output, PublishClusterCommand object) {

        output.writeInt(object.getQos().getQosNumber());
        output.writeLong(object.getTimeStamp());
        output.writeString(object.getTopic());
        // The length prefix tells read how many payload bytes to consume; for a 3-byte payload the
        // int 3 is written, then 3 bytes.
        output.writeInt(object.getPayload().length);
        output.write(object.getPayload());


    }

    @Override
    public PublishClusterCommand read(Kryo kryo, Input input, Class<PublishClusterCommand> type) {

        QoS qos = QoS.valueOf(input.readInt());
        long timeStamp = input.readLong();
        String topic = input.readString();
        int payloadLength = input.readInt();
        byte[] payload = input.readBytes(payloadLength);
        return new PublishClusterCommand(qos, timeStamp, topic, payload);
    }

}
