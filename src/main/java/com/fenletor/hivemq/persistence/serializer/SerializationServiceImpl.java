/*
 * Wraps Kryo in a ThreadLocal so each thread lazily gets its own Kryo from the injected provider
 * and never shares one. Stream methods wrap the caller's stream in a Kryo Input or Output and
 * close it afterwards, which also closes that stream. Byte-array methods write into a growable
 * buffer and copy out only the written bytes. Plain object methods need the reader to supply the
 * type. The class-and-object pair records the class in the bytes.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.inject.Provider;

public class SerializationServiceImpl implements SerializationService {

    private final ThreadLocal<Kryo> kryo;

    /**
     *
     * Initialize Thread Local usage of Kryo
     *
     * @param kryo provider of the Kryo instance for each thread
     */
    @Inject
    public SerializationServiceImpl(final Provider<Kryo> kryo) {
        // initialValue runs once per thread, on that thread's first kryo.get(), so the provider is
        // asked for one instance per thread.
        this.kryo = new ThreadLocal<Kryo>() {
            @Override
            protected Kryo initialValue() {
                return kryo.get();
            }
        };
    }

    @Override
    public <T> T readObject(InputStream inputStream, Class<T> type) {
        Input input = new Input(inputStream);
        T object = kryo.get().readObject(input, type);
        input.close();
        return object;
    }

    @Override
    public void writeObject(Object object, OutputStream outputStream) {
        Output output = new Output(outputStream);
        kryo.get().writeObject(output, object);
        // Closing flushes buffered bytes into the stream before closing it; without it, data could
        // stay in the Output buffer.
        output.close();
    }

    @Override
    public <T> T readObject(byte[] bytes, Class<T> type) {
        Input input = new Input(new ByteArrayInputStream(bytes));
        T payload = kryo.get().readObject(input, type);
        input.close();
        return payload;
    }

    @Override
    public Object readClassAndObject(byte[] bytes) {
        Input input = new Input(new ByteArrayInputStream(bytes));
        Object payload = kryo.get().readClassAndObject(input);
        input.close();
        return payload;
    }

    @Override
    public byte[] writeObject(Object object) {
        // Starts with a 4096-byte buffer and a maximum of -1, which lets the buffer grow without
        // limit for larger objects.
        Output output = new Output(4096, -1);
        kryo.get().writeObject(output, object);
        byte[] byteBuffer = output.getBuffer();
        // getBuffer returns the whole backing array; copying up to position trims it, so a 30-byte
        // result from a 4096-byte buffer comes back as 30 bytes.
        byte[] result = Arrays.copyOf(byteBuffer, output.position());
        output.close();
        return result;
    }


    @Override
    public <T> byte[] writeClassAndObject(T object) {
        Output output = new Output(4096, -1);
        // The class is written before the object, so readClassAndObject can rebuild it without
        // being told the type.
        kryo.get().writeClassAndObject(output, object);
        byte[] byteBuffer = output.getBuffer();
        byte[] result = Arrays.copyOf(byteBuffer, output.position());
        output.close();
        return result;
    }


}
