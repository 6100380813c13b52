/*
 * Builds a PUBLISH message from a complete frame: a length-prefixed UTF topic, then a message ID
 * only when QoS is above zero, then the remaining bytes as payload. The base Decoder has already
 * stored the frame, so getVariableHeaderStart and getQualityOfService read these same bytes.
 */
package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.PUBLISH;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishDecoder extends Decoder<PUBLISH> {

    private static Logger log = LoggerFactory.getLogger(PublishDecoder.class);
    private PUBLISH publishMessage;

    @Override
    protected PUBLISH doConvert(byte[] data) {
        publishMessage = new PUBLISH();
        try {
            parsePayload(data);
        } catch (Exception e) {
            // Any parse error, including a bad message ID, is logged at debug level and rethrown
            // as a generic invalid-payload error.
            log.debug("An exception occured", e);
            throw new IllegalArgumentException("Invalid payload!");
        }
        return publishMessage;
    }

    private void parsePayload(byte[] data) throws IOException {
        final int UTF_BYTE_OVERHEAD = 2;

        int headerStart = getVariableHeaderStart();
        int topicLength = (data[headerStart] & 0xFF) << 8 | (data[headerStart + 1] & 0xFF);
        // The copy keeps the two length bytes so readUTF can decode them: with headerStart 2 and
        // length bytes 00 03, topicEndByte is 7.
        int topicEndByte = headerStart + topicLength + 2;
        byte[] topic = Arrays.copyOfRange(data, headerStart, topicEndByte);
        publishMessage.setTopic(new DataInputStream(new ByteArrayInputStream(topic)).readUTF());

        int messageIdByteOverhead = 0;
        if (getQualityOfService().getQosNumber() > 0) {
            messageIdByteOverhead = 2;
            byte messageIdByte1 = data[topicEndByte];
            byte messageIdByte2 = data[topicEndByte + 1];
            int messageId = ((messageIdByte1 & 0xFF) << 8) | (messageIdByte2 & 0xFF);
            if (messageId < 1) {
                throw new IllegalArgumentException("Message ID must not be smaller than one. Actual Message ID sent: " + messageId);
            }
            publishMessage.setMessageId(messageId);
        }

        // In that example the payload starts at index 7 for QoS 0, otherwise at 9.
        publishMessage.setPayload(Arrays.copyOfRange(data,headerStart + topicLength + UTF_BYTE_OVERHEAD + messageIdByteOverhead, data.length));
    }
}
