/*
 * Bean Validation check for a path string. Null and empty values pass, so an unset path is
 * allowed. Any other value passes only if the File that PathUtils.findAbsoluteAndRelative returns
 * for it exists.
 */
package com.fenletor.hivemq.util.validator;

import com.fenletor.hivemq.spi.util.PathUtils;
import com.fenletor.hivemq.util.validator.annotation.FilePathValid;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class FilePathValidator implements ConstraintValidator<FilePathValid, String> {

    @Override
    public void initialize(final FilePathValid constraintAnnotation) {
    }

    @Override
    public boolean isValid(final String path, final ConstraintValidatorContext context) {
        return path == null || path.isEmpty() || PathUtils.findAbsoluteAndRelative(path).exists();
    }
}
