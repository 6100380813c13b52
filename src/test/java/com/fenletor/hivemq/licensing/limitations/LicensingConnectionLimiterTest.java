/*
 * Runs the licensing connection limiter inside a Netty decoder embedder and shares one connection
 * counter that the test raises by hand. A CONNECT that passes comes out of poll unchanged; a
 * refused one gives null. With a limit of 2, a CONNECT passes while the count is 2 and is dropped
 * at 3. Under a PAYG license it passes at a count of 5, and the limiter is not found in the
 * pipeline afterwards.
 */
package com.fenletor.hivemq.licensing.limitations;

import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounter;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseLimitations;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.spi.message.CONNECT;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LicensingConnectionLimiterTest {

    /**
     * The limiter reads this counter, so the increments in the tests are the connection counts it
     * judges by.
     */
    private final MQTTConnectionCounter counter = new MQTTConnectionCounter();

    /**
     * Every license built here allows 2 connections in total; only the type varies.
     */
    private DecoderEmbedder<Object> pipeline(final LicenseType type) {
        final LicenseInformation license = new LicenseInformation.BUILDER().withLicenseType(type)
                .withLicenseLimitations(new LicenseLimitations.BUILDER().withTotalConnections(2).build()).build();
        return new DecoderEmbedder<Object>(new LicensingConnectionLimiter(license, counter));
    }

    /**
     * Returns what left the pipeline for this one CONNECT, or null if the limiter kept it back.
     */
    private static Object passed(final DecoderEmbedder<Object> embedder, final CONNECT connect) {
        embedder.offer(connect);
        return embedder.poll();
    }

    @Test
    public void connect_up_to_the_limit_passes_and_beyond_it_is_refused() {
        final DecoderEmbedder<Object> embedder = pipeline(LicenseType.NONE);
        final CONNECT connect = new CONNECT();

        counter.increaseConnectionCount();
        counter.increaseConnectionCount();
        // A count of 2 equals the limit and is still allowed.
        assertSame(connect, passed(embedder, connect));

        counter.increaseConnectionCount();
        // A count of 3 is above the limit, so nothing comes out.
        assertNull(passed(embedder, connect));
    }

    @Test
    public void payg_license_is_not_limited_here() {
        final DecoderEmbedder<Object> embedder = pipeline(LicenseType.PAYG);
        final CONNECT connect = new CONNECT();
        for (int i = 0; i < 5; i++) {
            counter.increaseConnectionCount();
        }

        assertSame(connect, passed(embedder, connect));
        // Under PAYG the limiter is no longer in the pipeline once the CONNECT has gone through.
        assertNull(embedder.getPipeline().get(LicensingConnectionLimiter.class));
    }
}
