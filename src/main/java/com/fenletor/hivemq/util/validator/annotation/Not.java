/*
 * Declares the Not constraint, which NotValidator enforces on fields and method return values. It
 * is kept at runtime so the validation provider can read it by reflection.
 */
package com.fenletor.hivemq.util.validator.annotation;

import com.fenletor.hivemq.util.validator.NotValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated number must not be the given value.
 */
@Documented
@Constraint(validatedBy = NotValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Not {

    // The one forbidden number. Fractional values cannot be written here, and checked values are
    // compared through their longValue.
    long value();

    // Bean Validation fills {value} from the attribute above, so Not(0) reports "must not be 0".
    String message() default "must not be {value}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
