/*
 * Pairs a retained message's payload bytes with its QoS. Equality and hashing use the payload's
 * content and the QoS, so equal bytes held in different arrays compare equal.
 */
package com.fenletor.hivemq.persistence;

import com.fenletor.hivemq.spi.message.QoS;

import java.util.Arrays;

public class RetainedMessage{
    private final byte[] message;
    private final QoS qos;

    public RetainedMessage(byte[] message, QoS qos){
        // The array is kept as given, not copied, and getMessage returns that same array.
        this.message = message;
        this.qos = qos;
    }

    public byte[] getMessage() {
        return message;
    }

    public QoS getQos(){
        return qos;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RetainedMessage that = (RetainedMessage) o;

        if (!Arrays.equals(message, that.message)) return false;
        if (qos != that.qos) return false;

        return true;
    }

    @Override public int hashCode() {
        int result = message != null ? Arrays.hashCode(message) : 0;
        result = 31 * result + (qos != null ? qos.hashCode() : 0);
        return result;
    }
}
