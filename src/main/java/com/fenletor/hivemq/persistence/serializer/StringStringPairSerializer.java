/*
 * Kryo serializer for a pair of strings: write stores the left then the right string with Kryo's
 * string encoding, and read takes them back in that order into a new immutable pair.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class StringStringPairSerializer extends Serializer<ImmutablePair<String, String>> {

    @Override
    public void write(Kryo kryo, Output output, ImmutablePair<String, String> object) {
        output.writeString(object.getLeft());
        output.writeString(object.getRight());
    }

    @Override
    public ImmutablePair<String, String> read(Kryo kryo, Input input, Class<ImmutablePair<String, String>> type) {
        // Left is read before right, the same order write uses.
        String left = input.readString();
        String right = input.readString();
        return ImmutablePair.of(left, right);
    }

}
