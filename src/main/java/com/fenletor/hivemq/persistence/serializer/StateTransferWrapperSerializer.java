/*
 * Writes a state transfer wrapper as its licence id map followed by its state tagged with class
 * information. It reads both back in the same order. The class tag lets read rebuild a state of
 * any type, which is then cast to T unchecked.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.cluster.StateTransferWrapper;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;

public class StateTransferWrapperSerializer<T> extends Serializer<StateTransferWrapper<T>> {

    @Override
    public void write(Kryo kryo, Output output, StateTransferWrapper<T> object) {
        kryo.writeObject(output, object.getLicenceIds());
        kryo.writeClassAndObject(output, object.getState());
    }

    @SuppressWarnings("unchecked")
    @Override
    public StateTransferWrapper<T> read(Kryo kryo, Input input, Class<StateTransferWrapper<T>> type) {
        // The map was written without class information, so the bytes must be readable as a
        // HashMap of strings.
        HashMap<String, String> licenceIds = kryo.readObject(input, HashMap.class);
        T state = (T) kryo.readClassAndObject(input);
        return new StateTransferWrapper<T>(state, licenceIds);
    }

}
