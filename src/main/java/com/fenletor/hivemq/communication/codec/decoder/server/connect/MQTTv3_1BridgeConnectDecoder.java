package com.fenletor.hivemq.communication.codec.decoder.server.connect;

import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.ProtocolVersion;

/**
 * Same constants as MQTTv3_1ConnectDecoder except the protocol version value; the CONNECT is also
 * marked as coming from a bridge.
 */
public class MQTTv3_1BridgeConnectDecoder implements MQTTConnectDecoder {

    @Override
    public String getProtocolName() {
        return "MQIsdp";
    }

    @Override
    public int getProtocolVersion() {
        // signed value of the byte 0x83 (version 3 with the bridge bit set)
        return -125;
    }

    @Override
    public int getProtocolVersionByte() {
        return 0x08;
    }

    @Override
    public int getFlagByte() {
        return 0x09;
    }

    @Override
    public int getProtocolNameHeaderLength() {
        return 8;
    }

    @Override
    public void modifyConnect(CONNECT connect) {
        connect.setProtocolVersion(ProtocolVersion.MQTTv3_1);
        connect.setBridge(true);
    }
}
