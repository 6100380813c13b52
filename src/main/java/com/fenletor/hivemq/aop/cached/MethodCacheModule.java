package com.fenletor.hivemq.aop.cached;

import com.fenletor.hivemq.spi.aop.cache.Cached;
import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

/**
 * Caches the results of methods annotated with {@link Cached} for their time to live.
 */
public class MethodCacheModule extends AbstractModule {

    @Override
    protected void configure() {
        bindInterceptor(
                Matchers.any(),
                Matchers.annotatedWith(Cached.class),
                new CachedMethodInterceptor()
        );
    }
}
