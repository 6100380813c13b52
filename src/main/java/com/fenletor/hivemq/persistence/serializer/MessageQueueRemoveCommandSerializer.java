/*
 * Encodes a message queue remove command as command id, client, an optional id and a timestamp. It
 * decodes them in the same order into a MessageQueueClusterRemoveCommand. The field order on both
 * sides defines the format.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterRemoveCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterRemoveCommandType;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueRemoveCommand;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class MessageQueueRemoveCommandSerializer extends Serializer<MessageQueueRemoveCommand> {


    @Override
    public void write(Kryo kryo, Output output, MessageQueueRemoveCommand object) {
        output.writeInt(object.getType().getCommandId());
        output.writeString(object.getClient());
        // The id may be null; writeObjectOrNull stores a marker for that, and readObjectOrNull
        // during read must stay paired with it.
        kryo.writeObjectOrNull(output, object.getId(), String.class);
        output.writeLong(object.getTimeStamp());


    }

    @Override
    public MessageQueueRemoveCommand read(Kryo kryo, Input input, Class<MessageQueueRemoveCommand> type) {

        // The int written by getCommandId is turned back into a command type through valueOf.
        MessageQueueClusterRemoveCommandType commandType = MessageQueueClusterRemoveCommandType.valueOf(input.readInt());
        String client = input.readString();
        String id = kryo.readObjectOrNull(input, String.class);
        long timeStamp = input.readLong();

        return new MessageQueueClusterRemoveCommand(commandType, client, id, timeStamp);
    }

}
