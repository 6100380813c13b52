package com.fenletor.hivemq.spi.aop.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * The result of the annotated method is cached for the given time. Runtime retention, so Guice
 * method interceptors can match it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cached {

    long timeToLive();

    TimeUnit timeUnit();
}
