package com.fenletor.hivemq.persistence.serializer;

import java.io.InputStream;
import java.io.OutputStream;

public interface SerializationService {

    <T> T readObject(InputStream inputstream, Class<T> type);

    void writeObject(Object object, OutputStream outputStream);

    <T> T readObject(byte[] bytes, Class<T> type);

    /**
     *
     * read object from byte array. Use this method only if you know what you are doing!
     *
     * @param bytes byte array containing serialized {@link com.esotericsoftware.kryo.Kryo} object.
     * @return Object
     */
    Object readClassAndObject(byte[] bytes);

    byte[] writeObject(Object object);

    <T> byte[] writeClassAndObject(T object);
}
