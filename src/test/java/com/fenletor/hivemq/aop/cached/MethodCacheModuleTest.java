/*
 * Checks that a @Cached method on an instance built by the injector returns the stored result for
 * a repeated argument until its 200 ms time to live ends.
 */
package com.fenletor.hivemq.aop.cached;

import com.fenletor.hivemq.spi.aop.cache.Cached;
import com.google.inject.Guice;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MethodCacheModuleTest {

    static class Counter {
        int calls;

        @Cached(timeToLive = 200, timeUnit = TimeUnit.MILLISECONDS)
        public int next(final int step) {
            calls += step;
            return calls;
        }
    }

    @Test
    public void cached_result_is_returned_until_its_time_to_live_ends() throws Exception {
        final Counter counter = Guice.createInjector(new MethodCacheModule()).getInstance(Counter.class);

        assertEquals(1, counter.next(1));
        // A cache hit skips the body, so calls stays 1.
        assertEquals(1, counter.next(1));
        assertEquals(3, counter.next(2));

        Thread.sleep(300);
        // 300 ms is past the time to live, so the body runs again: 3 + 1 = 4.
        assertEquals(4, counter.next(1));
    }
}
