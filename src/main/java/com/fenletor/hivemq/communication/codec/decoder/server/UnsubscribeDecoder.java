package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.communication.codec.decoder.MessageWithIdDecoder;
import com.fenletor.hivemq.spi.message.UNSUBSCRIBE;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Converts a byte buffer in which an Unsubscribe Header possibly sent by a client is read to an UNSUBSCRIBE
 * object with the content of the Unsubscribe packet.</p>
 *
 */
public class UnsubscribeDecoder extends MessageWithIdDecoder<UNSUBSCRIBE> {

    private UNSUBSCRIBE unsubscribeMessage;

    @Override
    protected UNSUBSCRIBE doConvert(final byte[] rawFrame) {
        unsubscribeMessage = new UNSUBSCRIBE();
        unsubscribeMessage = insertMessageID(rawFrame, unsubscribeMessage);
        try {
            parsePayload(rawFrame);
        } catch (IOException e) {
            throw new IllegalArgumentException("Illegal Payload for Subscribe message!");
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            throw new IllegalArgumentException("Illegal Payload for Subscribe message!");
        }
        return unsubscribeMessage;
    }



    private void parsePayload(final byte[] rawFrame) throws IOException {
        // The payload starts two bytes after the variable header start, skipping the message ID.
        final byte[] payloadByte = Arrays.copyOfRange(rawFrame, getVariableHeaderStart() + 2, rawFrame.length);
        final List<String> topics = unsubscribeMessage.getTopics();
        for (int i = 0; i < payloadByte.length; ) {
            // Entries carry no QoS byte, so each one advances by length + 2. For example, 00 01
            // 'x' gives "x", and the next entry starts at i + 3.
            final int topicNameLength = ((payloadByte[i] & 0xFF) << 8) | (payloadByte[i + 1] & 0xFF);
            //Add 2 indices for two bytes which are used to encode the length of the string.
            final int index = topicNameLength + 2;

            //pass the string decoder to obtain the topic name
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payloadByte, i, index));
            final String topicName = dis.readUTF();
            i += index;
            topics.add(topicName);
        }
        unsubscribeMessage.setTopics(topics);
    }
}
