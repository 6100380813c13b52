/*
 * Decodes a PINGRESP, which has no variable header; only the fixed-header flags from
 * Decoder.convert are set.
 */
package com.fenletor.hivemq.communication.codec.decoder.bridge;

import com.fenletor.hivemq.communication.codec.decoder.Decoder;
import com.fenletor.hivemq.spi.message.PINGRESP;

public class PingrespDecoder extends Decoder<PINGRESP> {
    @Override
    protected PINGRESP doConvert(byte[] data) {
        return new PINGRESP();
    }
}
