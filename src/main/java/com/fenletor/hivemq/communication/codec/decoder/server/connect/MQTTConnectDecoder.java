/*
 * Supplies the fixed values for one CONNECT protocol variant, and modifyConnect stamps the parsed
 * CONNECT with that variant's settings.
 */
package com.fenletor.hivemq.communication.codec.decoder.server.connect;

import com.fenletor.hivemq.spi.message.CONNECT;

public interface MQTTConnectDecoder {

    public String getProtocolName();

    public int getProtocolVersion();

    public int getProtocolVersionByte();

    public int getFlagByte();

    public int getProtocolNameHeaderLength();

    public void modifyConnect(CONNECT connect);

}
