package com.fenletor.hivemq.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotated element is allowed to be null.
 */
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface Nullable {

}
