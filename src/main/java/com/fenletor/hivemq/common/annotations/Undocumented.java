package com.fenletor.hivemq.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks fields that should not be documented.
 */
@Documented @Retention(RetentionPolicy.SOURCE) public @interface Undocumented {}
