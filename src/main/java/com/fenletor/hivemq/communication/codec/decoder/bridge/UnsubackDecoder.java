/*
 * Decodes an UNSUBACK, whose only content is a two-byte big-endian message ID that must be at
 * least one.
 */
package com.fenletor.hivemq.communication.codec.decoder.bridge;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.UNSUBACK;

public class UnsubackDecoder extends Decoder<UNSUBACK> {

    private UNSUBACK unsubackMessage;

    @Override
    protected UNSUBACK doConvert(byte[] data) {
        unsubackMessage = new UNSUBACK();

        byte messageIdByte1 = data[getVariableHeaderStart()];
        byte messageIdByte2 = data[getVariableHeaderStart() + 1];
        // High byte first: 01 02 gives 258; masking with 0xFF stops sign extension of bytes above
        // 0x7F.
        int messageId = ((messageIdByte1 & 0xFF) << 8) | (messageIdByte2 & 0xFF);
        if (messageId < 1) {
            throw new IllegalArgumentException("Message ID must not be smaller than one. Actual Message ID sent: " + messageId);
        }
        unsubackMessage.setMessageId(messageId);

        return unsubackMessage;
    }
}
