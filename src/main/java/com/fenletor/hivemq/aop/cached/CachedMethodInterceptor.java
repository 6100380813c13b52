package com.fenletor.hivemq.aop.cached;

import com.fenletor.hivemq.spi.aop.cache.Cached;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Returns the cached result of a call with the same object, method and arguments while it is
 * younger than the method's {@link Cached#timeToLive()}; otherwise calls the method and caches
 * its result. Exceptions are not cached.
 */
public class CachedMethodInterceptor implements MethodInterceptor {

    private final ConcurrentMap<List<Object>, CachedValue> cache = new ConcurrentHashMap<>();

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        final Cached cached = invocation.getMethod().getAnnotation(Cached.class);
        final List<Object> key = Arrays.asList(invocation.getThis(), invocation.getMethod(),
                Arrays.asList(invocation.getArguments()));

        final long now = System.nanoTime();
        final CachedValue cachedValue = cache.get(key);
        if (cachedValue != null && now < cachedValue.expiry) {
            return cachedValue.value;
        }
        final Object value = invocation.proceed();
        cache.put(key, new CachedValue(value, now + cached.timeUnit().toNanos(cached.timeToLive())));
        return value;
    }

    private static class CachedValue {
        private final Object value;
        private final long expiry;

        private CachedValue(final Object value, final long expiry) {
            this.value = value;
            this.expiry = expiry;
        }
    }
}
