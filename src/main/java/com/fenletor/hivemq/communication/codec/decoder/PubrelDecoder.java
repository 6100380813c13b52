/*
 * Decodes a PUBREL frame: insertMessageID reads its two-byte message ID into a new PUBREL and
 * rejects zero.
 */
package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.PUBREL;

public class PubrelDecoder extends MessageWithIdDecoder<PUBREL> {
    @Override
    protected PUBREL doConvert(byte[] data) {
        PUBREL pubrel = new PUBREL();
        return insertMessageID(data, pubrel);
    }
}
