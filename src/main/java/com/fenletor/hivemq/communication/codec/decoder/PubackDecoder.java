/*
 * Decodes a PUBACK frame: insertMessageID reads its two-byte message ID into a new PUBACK and
 * rejects zero.
 */
package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.PUBACK;

public class PubackDecoder extends MessageWithIdDecoder<PUBACK> {
    @Override
    protected PUBACK doConvert(byte[] data) {
        PUBACK puback = new PUBACK();
        return insertMessageID(data, puback);
    }
}
