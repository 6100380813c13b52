/*
 * Bean Validation check that a number differs from the value on its Not annotation. initialize
 * stores that value once, and isValid compares each checked number against it.
 */
package com.fenletor.hivemq.util.validator;

import com.fenletor.hivemq.util.validator.annotation.Not;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NotValidator implements ConstraintValidator<Not, Number> {

    private long forbidden;

    @Override
    public void initialize(final Not constraintAnnotation) {
        forbidden = constraintAnnotation.value();
    }

    @Override
    public boolean isValid(final Number value, final ConstraintValidatorContext context) {
        // Comparison is on longValue, so a Double of 3.7 is truncated to 3 and fails when the
        // forbidden value is 3. Null passes.
        return value == null || value.longValue() != forbidden;
    }
}
