package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.Message;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.util.BitUtil;

/**
 * Abstract Decoder
 * Provides basic conversation methods for the variable header fields
 * valid for all types of messages.
 */
public abstract class Decoder<T extends Message> {

    private byte header;
    private byte[] data;

    public T convert(byte[] data) {
        this.data = data;
        this.header = this.data[0];
        T t = doConvert(data);
        t.setDuplicateDelivery(BitUtil.isBitSet(header, 3));
        t.setRetain(BitUtil.isBitSet(header, 0));
        t.setQoS(getQualityOfService());

        return t;
    }

    /**
     *
     * @return Position of the first value of the variable header field in byte array.
     */
    protected int getVariableHeaderStart() {
        int counter = 1;

        /* Remaining Length encoding */
        while (counter < data.length) {
            byte b = data[counter];
            if ((b & 0x80) == 0) {
                break;
            }
            counter++;
        }

        counter++;
        return counter;
    }

    protected QoS getQualityOfService() {
         /* QoS is stored in bits 1 and 2 of the fixed header */
         int bitmask = 0x06;
         int qos = (header & bitmask) >> 1;
         switch(qos) {
             case 0:
                 return QoS.AT_MOST_ONCE;
             case 1:
                 return QoS.AT_LEAST_ONCE;
             case 2:
                 return QoS.EXACTLY_ONCE;
             default:
                 throw new IllegalArgumentException(qos + " is not a valid Quality of Service. Legal Qualities of Service are 0,1,2.");
         }
    }

    protected abstract T doConvert(byte[] data);
}
