/*
 * Implements a Guice scope that reuses one instance per binding key until a fixed time after it
 * was created, backed by a Guava cache with write expiry. Each scoped provider looks its key up in
 * the shared cache, and on a miss the cache calls the unscoped provider once under its loading
 * lock. The result is wrapped in an Optional, because Guava caches do not accept null values.
 * reload clears every key, so the next get builds fresh instances.
 */
package com.fenletor.hivemq.ioc.scopes;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache scope for guice dependency injection
 *
 */
public class CacheScope implements Scope {

    private static final Logger log = LoggerFactory.getLogger(CacheScope.class);
    /**
     * Keyed by binding key, so all providers scoped by this instance share one entry per key.
     * Every value is an Optional written by the loader below.
     */
    private final Cache<Key<?>, Object> cache;

    public CacheScope(long expirationTime, TimeUnit timeUnit) {
        // Expiry counts from the write, not from the last access, so even a heavily used instance
        // is replaced. With 30 seconds, the first get after 30 s creates a new one.
        cache = CacheBuilder.newBuilder().expireAfterWrite(expirationTime, timeUnit).build();
    }

    /**
     * Drops all entries at once. Instances already handed out stay with their holders, but later
     * get calls create new ones.
     */
    public void reload() {
        log.trace("Invalidating all entries in the cache scope ");
        cache.invalidateAll();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
        return new Provider<T>() {
            public T get() {
                T current = null;
                try {
                    // get is atomic
                    Optional<T> obj = (Optional<T>) cache.get(key, unscopedValueLoader());
                    // orNull turns a stored absent value back into the null that the unscoped
                    // provider returned.
                    current = obj.orNull();
                } catch (ExecutionException e) {
                    // When loading ends in an ExecutionException, it is logged and get returns
                    // null instead of an instance.
                    log.error("Internal error in cache!", e);
                }
                log.trace("Returning {} from Cache scope ", current);
                return current;
            }

            private Callable<Object> unscopedValueLoader() {
                return new Callable<Object>() {
                    public Optional<T> call() throws Exception {
                        // fromNullable keeps null out of the cache, which would refuse it. An
                        // absent value is then cached for the full expiry time like any other.
                        return Optional.fromNullable(unscoped.get());
                    }
                };
            }
        };

    }

}
