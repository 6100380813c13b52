package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.PINGREQ;

/**
 * <p>Converts a byte array which represents a raw PINGREQ packet to
 * a new object of type PINGREQ.</p>
 *
 */
public class PingreqDecoder extends Decoder<PINGREQ> {


    public PingreqDecoder() {

    }


    @Override
    protected PINGREQ doConvert(final byte[] rawFrame) {
        return new PINGREQ();
    }
}
