package com.fenletor.hivemq.spi.topic.exception;

/**
 * A topic or topic filter is not valid MQTT.
 */
public class InvalidTopicException extends Exception {

    public InvalidTopicException(final String message) {
        super(message);
    }
}
