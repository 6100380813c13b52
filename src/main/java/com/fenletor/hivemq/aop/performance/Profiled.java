/*
 * Method-only marker that selects calls for timing; runtime retention keeps it visible to Guice's
 * reflective annotatedWith matcher.
 */
package com.fenletor.hivemq.aop.performance;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface Profiled {
}
