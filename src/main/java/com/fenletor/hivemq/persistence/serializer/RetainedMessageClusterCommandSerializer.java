/*
 * Writes a retained message cluster command as command id, topic, timestamp and an optional nested
 * retained message. It reads the same fields back in order. The nested message is handled by the
 * Kryo instance itself rather than field by field.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommandType;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class RetainedMessageClusterCommandSerializer extends Serializer<RetainedMessageClusterCommand> {

    @Override
    public void write(Kryo kryo, Output output, RetainedMessageClusterCommand object) {
        output.writeInt(object.getType().getCommandId());
        output.writeString(object.getTopic());
        output.writeLong(object.getTimeStamp());
        // writeObjectOrNull lets the command carry no retained message. A non-null message is
        // encoded by whatever serializer this Kryo instance uses for RetainedMessage, so reading
        // needs the same setup.
        kryo.writeObjectOrNull(output, object.getRetainedMessage(), RetainedMessage.class);
    }

    @Override
    public RetainedMessageClusterCommand read(Kryo kryo, Input input, Class<RetainedMessageClusterCommand> type) {

        RetainedMessageClusterCommandType commandType = RetainedMessageClusterCommandType.valueOf(input.readInt());
        String topic = input.readString();
        long timeStamp = input.readLong();
        RetainedMessage retainedMessage = kryo.readObjectOrNull(input, RetainedMessage.class);
        return new RetainedMessageClusterCommand(commandType, topic, timeStamp, retainedMessage);
    }

}
