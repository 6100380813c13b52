package com.fenletor.hivemq.util.validator.annotation;

import com.fenletor.hivemq.util.validator.FilePathValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated path is empty or names an existing file, absolute or relative to the home folder.
 */
@Documented
@Constraint(validatedBy = FilePathValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FilePathValid {

    String message() default "file does not exist";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
