/*
 * Encodes a client session cluster command for Kryo as the numeric id of its command type followed
 * by the client string. It decodes the same two fields in the same order and maps the id back to a
 * type through valueOf. This field order is the wire format, so write and read must change
 * together.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterCommandType;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ClientSessionClusterCommandSerializer extends Serializer<ClientSessionClusterCommand> {
    @Override
    public void write(Kryo kryo, Output output, ClientSessionClusterCommand object) {
        output.writeInt(object.getType().getCommandId());
        output.writeString(object.getClient());
    }

    @Override
    public ClientSessionClusterCommand read(Kryo kryo, Input input, Class<ClientSessionClusterCommand> type) {
        ClientSessionClusterCommandType commandType = ClientSessionClusterCommandType.valueOf(input.readInt());
        String client = input.readString();
        return new ClientSessionClusterCommand(commandType, client);
    }

}
