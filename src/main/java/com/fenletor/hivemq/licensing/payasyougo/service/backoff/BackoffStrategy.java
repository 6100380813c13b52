/*
 * Supplies successive delay values; each call to nextValue advances the sequence.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.backoff;

public interface BackoffStrategy {

    int nextValue();
}
