/*
 * Decodes a SUBACK: a big-endian message ID that must be at least one, then one granted QoS byte
 * per subscription. Index or IO errors from payload parsing become an IllegalArgumentException.
 */
package com.fenletor.hivemq.communication.codec.decoder.bridge;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.SUBACK;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SubackDecoder extends Decoder<SUBACK> {

    private SUBACK subackMessage;

    @Override
    protected SUBACK doConvert(byte[] data) {
        subackMessage = new SUBACK();

        byte messageIdByte1 = data[getVariableHeaderStart()];
        byte messageIdByte2 = data[getVariableHeaderStart() + 1];
        // Bytes 00 05 give ID 5; 00 00 gives 0, which is rejected.
        int messageId = ((messageIdByte1 & 0xFF) << 8) | (messageIdByte2 & 0xFF);
        if (messageId < 1) {
            throw new IllegalArgumentException("Message ID must not be smaller than one. Actual Message ID sent: " + messageId);
        }
        subackMessage.setMessageId(messageId);

        try {
            parsePayload(data);
        } catch (IOException e) {
            throw new IllegalArgumentException("Illegal Payload for Suback message!");
        } catch(ArrayIndexOutOfBoundsException aiobe) {
            throw new IllegalArgumentException("Illegal Payload for Suback message!");
        }

        return subackMessage;
    }

    private void parsePayload(byte[] data) throws IOException {
        // The payload begins after the two message-ID bytes; an empty payload yields an empty
        // grant list.
        byte[] payload = Arrays.copyOfRange(data, getVariableHeaderStart() + 2, data.length);

        List<Byte> grantedQoS = subackMessage.getGrantedQos();
        for (int i = 0; i < payload.length; i++) {
            // Bytes are signed, so 0x80 reads as -128 and would fail the range test without its
            // explicit exception; it is kept as the failure code.
            byte qos = payload[i];
            // 0x80 is the failure code of MQTT 3.1.1.
            if ((qos < 0 || qos > 2) && qos != (byte) 0x80) {
                throw new IllegalArgumentException( qos + "is not a valid Quality of Service. Legal Qualities of Service are 0,1,2.");
            } else {
                grantedQoS.add(qos);

            }
        }
        subackMessage.setGrantedQos(grantedQoS);
    }


}
