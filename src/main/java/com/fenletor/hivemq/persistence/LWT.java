/*
 * Holds a will message's topic, payload, QoS and retain flag, and defines equality and hashing
 * over all four fields, with the payload compared by content rather than by array identity.
 */
package com.fenletor.hivemq.persistence;

import com.fenletor.hivemq.spi.message.QoS;

import java.io.Serializable;
import java.util.Arrays;

public class LWT implements Serializable{

    private final QoS qos;
    private final boolean retain;
    private final String willTopic;
    private final byte[] willPayload;

    public LWT(String willTopic, byte[] willPayload, QoS qos, boolean retain){
        this.willTopic = willTopic;
        // The caller's array is stored as given, and getWillPayload returns that same array, so
        // changing its bytes later changes this object's equals and hashCode results.
        this.willPayload = willPayload;
        this.qos = qos;
        this.retain = retain;
    }

    public QoS getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }

    public String getWillTopic() {
        return willTopic;
    }

    public byte[] getWillPayload() {
        return willPayload;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LWT lwt = (LWT) o;

        if (retain != lwt.retain) return false;
        if (qos != lwt.qos) return false;
        if (!Arrays.equals(willPayload, lwt.willPayload)) return false;
        if (willTopic != null ? !willTopic.equals(lwt.willTopic) : lwt.willTopic != null) return false;

        return true;
    }

    @Override public int hashCode() {
        // Example: null qos, retain true, null topic and null payload give 0, then 31*0+1 = 1,
        // then 31*1+0 = 31, then 31*31+0 = 961.
        int result = qos != null ? qos.hashCode() : 0;
        result = 31 * result + (retain ? 1 : 0);
        result = 31 * result + (willTopic != null ? willTopic.hashCode() : 0);
        result = 31 * result + (willPayload != null ? Arrays.hashCode(willPayload) : 0);
        return result;
    }
}
