/*
 * Writes a subscription cluster command as command id, client, topic and QoS. It reads the same
 * four fields back in that order and builds a new command from them. The order is the wire format,
 * so any change to one method must be mirrored in the other or the fields would be read out of
 * place.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionCommandType;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ClientSessionSubscriptionClusterCommandSerializer extends Serializer<ClientSessionSubscriptionClusterCommand> {
    @Override
    public void write(Kryo kryo, Output output, ClientSessionSubscriptionClusterCommand object) {
        output.writeInt(object.getType().getCommandId());
        output.writeString(object.getClient());
        // The topic goes through writeObjectOrNull, which records a null marker, so a command
        // without a topic still round-trips; the read side must use readObjectOrNull to match.
        kryo.writeObjectOrNull(output, object.getTopic(), String.class);
        // QoS travels as a plain int here and is passed back to the constructor as an int.
        output.writeInt(object.getQos());
    }

    @Override
    public ClientSessionSubscriptionClusterCommand read(Kryo kryo, Input input, Class<ClientSessionSubscriptionClusterCommand> type) {
        ClientSessionSubscriptionCommandType commandType = ClientSessionSubscriptionCommandType.valueOf(input.readInt());
        String client = input.readString();
        String topic = kryo.readObjectOrNull(input, String.class);
        int qos = input.readInt();
        return new ClientSessionSubscriptionClusterCommand(commandType, client, topic, qos);
    }

}
