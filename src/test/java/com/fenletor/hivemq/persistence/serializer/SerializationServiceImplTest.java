/*
 * Checks that SerializationService round-trips cluster data: a retained-message command and a
 * publish command, each carrying a 10000-byte payload, and a state-transfer wrapper holding 500
 * string pairs and a licence map. Each test writes with one service call, reads back with the
 * matching read call, and compares the fields. The publish case also checks that the byte-array
 * writer and the stream writer produce identical bytes for equal commands.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.communication.cluster.PublishClusterCommand;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.StateTransferWrapper;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommandType;
import com.fenletor.hivemq.persistence.ioc.SerializationModule;
import com.fenletor.hivemq.spi.message.QoS;
import com.esotericsoftware.kryo.Kryo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import javax.inject.Provider;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SerializationServiceImplTest {

    /**
     * The Provider builds a new Kryo from SerializationModule on each get call, so the service
     * uses the module's Kryo setup rather than a bare instance.
     */
    private final SerializationService serializationService = new SerializationServiceImpl(new Provider<Kryo>() {
        @Override
        public Kryo get() {
            return new SerializationModule().provideKryo();
        }
    });

    /**
     * 10000 bytes is well over 4 KB. The fixed seed in randomBytes gives every test the same
     * payload.
     */
    private final byte[] payload = randomBytes(10000);

    @Test
    public void commands_over_4_kb_survive_a_round_trip() {
        // writeClassAndObject records the class with the data, so readClassAndObject needs no type
        // argument and its result is cast.
        final byte[] retainedBytes = serializationService.writeClassAndObject(new RetainedMessageClusterCommand(
                RetainedMessageClusterCommandType.PUT, "a/b", 42L, new RetainedMessage(payload, QoS.AT_LEAST_ONCE)));
        final RetainedMessageClusterCommand retained = (RetainedMessageClusterCommand) serializationService.readClassAndObject(retainedBytes);
        assertEquals("a/b", retained.getTopic());
        assertEquals(42L, retained.getTimeStamp());
        // The comparison goes through RetainedMessage.equals on a freshly built message with the
        // same payload array and QoS.
        assertEquals(new RetainedMessage(payload, QoS.AT_LEAST_ONCE), retained.getRetainedMessage());

        final byte[] publishBytes = serializationService.writeObject(new PublishClusterCommand(QoS.EXACTLY_ONCE, 7L, "x", payload));
        final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        // A second, equal command is written to a stream. The assertion after it requires both
        // write paths to emit the same byte sequence.
        serializationService.writeObject(new PublishClusterCommand(QoS.EXACTLY_ONCE, 7L, "x", payload), streamed);
        assertArrayEquals(streamed.toByteArray(), publishBytes);
        // The bytes came from writeObject, not writeClassAndObject, so the expected type is passed
        // explicitly.
        final PublishClusterCommand publish = serializationService.readObject(publishBytes, PublishClusterCommand.class);
        assertArrayEquals(payload, publish.getPayload());
        assertEquals(QoS.EXACTLY_ONCE, publish.getQos());
    }

    @Test
    public void state_with_string_pairs_survives_a_stream_round_trip() {
        final HashSet<ImmutablePair<String, String>> state = new HashSet<ImmutablePair<String, String>>();
        for (int i = 0; i < 500; i++) {
            state.add(ImmutablePair.of("node", "client-" + i));
        }
        final HashMap<String, String> licences = new HashMap<String, String>();
        licences.put("node", "licence");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializationService.writeObject(new StateTransferWrapper<HashSet<ImmutablePair<String, String>>>(state, licences), out);
        // This read uses the stream overload. With the raw class token the result is only known as
        // a wildcard StateTransferWrapper.
        final StateTransferWrapper<?> read = serializationService.readObject(new ByteArrayInputStream(out.toByteArray()), StateTransferWrapper.class);

        assertEquals(state, read.getState());
        assertEquals(licences, read.getLicenceIds());
    }

    private static byte[] randomBytes(final int size) {
        final byte[] bytes = new byte[size];
        // Seed 1 makes the bytes the same on every run, so failures are reproducible.
        new Random(1).nextBytes(bytes);
        return bytes;
    }
}
