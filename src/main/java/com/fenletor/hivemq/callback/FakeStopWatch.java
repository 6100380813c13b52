/*
 * Shared do-nothing StopWatch: start, stop, lap and freeze return the same instance without
 * measuring, and every getter yields an empty string or zero, so callers can use it where a real
 * stopwatch is expected without recording anything.
 */
package com.fenletor.hivemq.callback;

import com.ecyrd.speed4j.StopWatch;

public class FakeStopWatch extends StopWatch {

    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static FakeStopWatch instance = new FakeStopWatch();

    public static FakeStopWatch getInstance(){
        return instance;
    }

    private FakeStopWatch(){
        super();
    }

    @Override
    public StopWatch start() {
        return this;
    }

    /**
     * Left empty so that, with the overridden stop methods, stopping never records a time.
     */
    @Override
    protected void internalStop() {

    }

    @Override
    public StopWatch stop() {
        return this;
    }

    @Override
    public StopWatch stop(String tag) {
        return this;
    }

    @Override
    public StopWatch stop(String tag, String message) {
        return this;
    }

    @Override
    public StopWatch lap() {
        return this;
    }

    @Override
    public String getMessage() {
        return "";
    }

    @Override
    public void setMessage(String msg) {

    }

    @Override
    public String getTag() {
        return "";
    }

    @Override
    public void setTag(String tag) {

    }

    /**
     * All time values read zero, so any total built from this watch stays zero.
     */
    @Override
    public long getTimeMicros() {
        return 0;
    }

    @Override
    public long getElapsedTime() {
        return 0;
    }

    @Override
    public long getCreationTime() {
        return 0;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public String toString(int iterations) {
        return "";
    }

    @Override
    public StopWatch freeze() {
        return this;
    }
}
