/*
 * Value describing one resource-method parameter by raw class, generic type and annotations. The
 * annotation list is copied on construction and exposed read-only, so later changes to the
 * caller's list do not affect this object or its hash.
 */
package com.fenletor.hivemq.rest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The raw type, the generic type and the annotations of one parameter of a resource method.
 */
public class MethodParameterInformation {

    private final Class<?> type;
    private final Type genericType;
    private final List<Annotation> annotations;

    public MethodParameterInformation(final Class<?> type, final Type genericType, final List<Annotation> annotations) {
        this.type = type;
        this.genericType = genericType;
        this.annotations = new ArrayList<>(annotations);
    }

    public Class<?> getType() {
        return type;
    }

    public Type getGenericType() {
        return genericType;
    }

    public List<Annotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MethodParameterInformation that = (MethodParameterInformation) o;
        // Equality and the hash use only the raw type and the annotations, and annotation order
        // counts. The generic type is ignored, so a List<String> and a List<Integer> parameter
        // with the same annotations are equal.
        return type.equals(that.type) && annotations.equals(that.annotations);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + annotations.hashCode();
    }

    @Override
    public String toString() {
        return "MethodParameterInformation{type=" + type + ", annotations=" + annotations + '}';
    }
}
