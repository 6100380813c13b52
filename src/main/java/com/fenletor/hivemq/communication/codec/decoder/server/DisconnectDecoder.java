package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.DISCONNECT;

/**
 * <p>Converts a byte array which represents a raw DISCONNECT packet to
 * a new object of type DISCONNECT.</p>
 *
 */
public class DisconnectDecoder extends Decoder<DISCONNECT> {


    public DisconnectDecoder() {

    }


    @Override
    protected DISCONNECT doConvert(final byte[] rawFrame) {
        // The frame content is ignored. Every call returns a new, empty DISCONNECT.
        return new DISCONNECT();
    }
}
