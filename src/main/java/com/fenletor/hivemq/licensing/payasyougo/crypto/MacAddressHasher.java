package com.fenletor.hivemq.licensing.payasyougo.crypto;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import javax.annotation.Nullable;

public class MacAddressHasher {

    public final static HashFunction HASH_FUNCTION = Hashing.sha256();
    /**
     * This method uses Strings to compare elements locally. It is important that every string is on the same encoding, so
     * we use the method from java.lang.String to convert to correct case to ensure, that "c0:d9" and "C0:D9" is  the same.
     *
     * @param macAddresses The non null Iterable which contains all MAC addresses which should be hashed.
     * @return a hash string representation of the macAddresses
     */
    public static String hashMacAddresses(final Iterable<String> macAddresses) {
        Preconditions.checkNotNull(macAddresses, "MAC addresses must not be null");

        final Iterable<String> uppercaseMacAddresses = Iterables.transform(macAddresses, toUpperCase());
        final ImmutableList<String> sortedMacAddresses = Ordering.usingToString().immutableSortedCopy(uppercaseMacAddresses);
        final String joinedMacAddresses = Joiner.on(",").join(sortedMacAddresses);

        return HASH_FUNCTION.hashString(joinedMacAddresses, Charsets.UTF_8).toString();
    }

    private static Function<String, String> toUpperCase() {
        return new Function<String, String>() {
            @Nullable
            @Override
            public String apply(String s) {
                return s.toUpperCase();
            }
        };
    }
}
