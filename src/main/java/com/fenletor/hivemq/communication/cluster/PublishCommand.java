package com.fenletor.hivemq.communication.cluster;

import com.fenletor.hivemq.spi.message.QoS;

/**
 * Interface which keeps the necessary information for a PUBLISH cluster message.
*/
public interface PublishCommand{

    QoS getQos();

    String getTopic();

    byte[] getPayload();

    long getTimeStamp();

}
