/*
 * Decodes a PUBREC frame: insertMessageID reads its two-byte message ID into a new PUBREC and
 * rejects zero.
 */
package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.PUBREC;

public class PubrecDecoder extends MessageWithIdDecoder<PUBREC> {

    @Override
    protected PUBREC doConvert(byte[] data) {
        PUBREC pubrec = new PUBREC();
        return insertMessageID(data, pubrec);
    }
}
