/*
 * Generic key-value store contract: get and remove return Guava Optional, alongside size,
 * emptiness, clearing, membership and the key set.
 */
package com.fenletor.hivemq.persistence;

import com.google.common.base.Optional;

import java.util.Set;

public interface Persistence<T, X> {

    Optional<X> get(T key);

    void persist(T key, X value);

    Optional<X> remove(T key);

    long size();

    boolean isEmpty();

    void clear();

    boolean contains(T key);

    Set<T> keys();
}
