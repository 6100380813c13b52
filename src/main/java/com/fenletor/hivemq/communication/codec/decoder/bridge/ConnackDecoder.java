/*
 * Builds a CONNACK whose return code is the second variable-header byte, mapped through
 * ReturnCode.with.
 */
package com.fenletor.hivemq.communication.codec.decoder.bridge;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.ReturnCode;

public class ConnackDecoder extends Decoder<CONNACK> {
    @Override
    protected CONNACK doConvert(byte[] data) {
        // For the frame 20 02 00 00 this reads index 3.
        byte b = data[getVariableHeaderStart() + 1];
        ReturnCode returnCode = ReturnCode.with(b);
        return new CONNACK(returnCode);
    }
}
