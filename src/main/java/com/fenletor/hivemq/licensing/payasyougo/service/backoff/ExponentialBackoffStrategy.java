/*
 * Computes backoff delays from an internal counter: zero while the counter is zero, otherwise two
 * to the power of the counter, and the counter then advances.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.backoff;

import com.google.common.base.Preconditions;

public class ExponentialBackoffStrategy implements BackoffStrategy {

    private int value;

    public ExponentialBackoffStrategy(final int initial) {
        value = initial;
        Preconditions.checkArgument(initial >= 0);
    }

    @Override
    public synchronized int nextValue() {
        int calculatedValue = 0;
        if (value != 0) {
            //2^n (in seconds) exponential backoff
            calculatedValue = (int) Math.pow(2, value);
        }
        value++;
        return calculatedValue;
    }
}
