package com.fenletor.hivemq.spi.topic.sys;

import com.google.common.base.Supplier;

/**
 * One $SYS topic with the supplier of its current payload.
 */
public interface SYSTopicEntry {

    String topic();

    Supplier<byte[]> payload();

    Type type();

    String description();
}
