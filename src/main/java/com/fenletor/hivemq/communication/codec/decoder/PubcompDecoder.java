/*
 * Decodes a PUBCOMP frame: insertMessageID reads its two-byte message ID into a new PUBCOMP and
 * rejects zero.
 */
package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.PUBCOMP;

public class PubcompDecoder extends MessageWithIdDecoder<PUBCOMP> {

    @Override
    protected PUBCOMP doConvert(byte[] data) {
        PUBCOMP pubcomp = new PUBCOMP();
        return insertMessageID(data, pubcomp);
    }
}
