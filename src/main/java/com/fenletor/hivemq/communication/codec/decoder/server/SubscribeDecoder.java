package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.message.Topic;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Converts a byte buffer in which a Subscribe Header possibly sent by a client is read to a SUBSCRIBE
 * object with the content of the Subscribe packet.</p>
 *
 */
public class SubscribeDecoder extends Decoder<SUBSCRIBE> {

    /**
     * Holds the message under construction for parsePayload. doConvert replaces it on every call.
     */
    private SUBSCRIBE subscribeMessage;

    @Override
    protected SUBSCRIBE doConvert(final byte[] rawFrame) {
        subscribeMessage = new SUBSCRIBE();
        //The first two bytes of the variable header are the message ID
        final byte msB = rawFrame[getVariableHeaderStart()];
        final byte lsB = rawFrame[getVariableHeaderStart() + 1];
        final int messageID = (((msB & 0xFF) << 8) | (lsB & 0xFF));
        // The two bytes give an unsigned value from 0 to 65535, and 0 is rejected.
        if (messageID < 1) {
            throw new IllegalArgumentException("Message ID must not be smaller than one. Actual Message ID sent: " + messageID);
        }
        subscribeMessage.setMessageId(messageID);
        try {
            parsePayload(rawFrame);
        } catch (IOException e) {
            throw new IllegalArgumentException("Illegal Payload for Subscribe message!");
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            throw new IllegalArgumentException("Illegal Payload for Subscribe message!");
        }
        return subscribeMessage;
    }

    private void parsePayload(final byte[] rawFrame) throws IOException {
        final byte[] payloadByte = Arrays.copyOfRange(rawFrame, getVariableHeaderStart() + 2, rawFrame.length);
        final List<Topic> topics = subscribeMessage.getTopics();
        for (int i = 0; i < payloadByte.length; ) {
            // Each entry is a 2-byte length, the name bytes, then one QoS byte. For example, 00 03
            // 'a' '/' 'b' 01 gives "a/b" with QoS 1, and the next entry starts at i + 6.
            final int topicNameLength = ((payloadByte[i] & 0xFF) << 8) | (payloadByte[i + 1] & 0xFF);
            //Add 2 indices for two bytes which are used to encode the length of the string.
            final int index = topicNameLength + 2;

            //pass the string decoder to obtain the topic name
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Arrays.copyOfRange(payloadByte, i, i + index)));
            final String topicName = dis.readUTF();
            final byte qos = payloadByte[i + index];
            // The byte is signed, so values 0x80 to 0xFF arrive negative and are rejected here
            // along with 3 to 127.
            if (qos < 0 || qos > 2) {
                throw new IllegalArgumentException(qos + "is not a valid Quality of Service. Legal Qualities of Service are 0,1,2.");
            }
            i = i + index + 1;
            topics.add(new Topic(topicName, QoS.valueOf(qos)));

        }

        subscribeMessage.setTopics(topics);

    }

}
