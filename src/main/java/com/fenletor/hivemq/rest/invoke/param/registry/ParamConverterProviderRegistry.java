package com.fenletor.hivemq.rest.invoke.param.registry;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Primitives;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

/**
 * Registry for the {@link ParamConverterProvider}s which turn extracted parameter strings (e.g. of a
 * {@link javax.ws.rs.PathParam}) into the type of the resource method parameter.
 * <p>
 * The default provider converts to String, to primitives and their wrappers, and to every type with a
 * static <code>valueOf(String)</code> or <code>fromString(String)</code> method or a String constructor.
 */
public class ParamConverterProviderRegistry {

    public static final ImmutableList<ParamConverterProvider> defaultParamConverters =
            ImmutableList.<ParamConverterProvider>of(new StringBasedParamConverterProvider());

    /**
     * @return the param converter providers in the order they are asked
     */
    public Iterable<ParamConverterProvider> getParamConverters() {
        return defaultParamConverters;
    }

    private static class StringBasedParamConverterProvider implements ParamConverterProvider {

        @Override
        public <T> ParamConverter<T> getConverter(final Class<T> rawType, final Type genericType, final Annotation[] annotations) {
            final Class<?> type = Primitives.wrap(rawType);
            if (type == String.class) {
                return new StringBasedParamConverter<>(null, null);
            }
            for (final String factoryName : new String[]{"valueOf", "fromString"}) {
                try {
                    final Method factory = type.getMethod(factoryName, String.class);
                    if (Modifier.isStatic(factory.getModifiers()) && type.isAssignableFrom(factory.getReturnType())) {
                        return new StringBasedParamConverter<>(factory, null);
                    }
                } catch (final NoSuchMethodException e) {
                    // try the next way
                }
            }
            try {
                return new StringBasedParamConverter<>(null, type.getConstructor(String.class));
            } catch (final NoSuchMethodException e) {
                return null;
            }
        }
    }

    /**
     * Converts by a static factory method, by a String constructor or, with neither, returns the string.
     */
    private static class StringBasedParamConverter<T> implements ParamConverter<T> {

        private final Method factory;
        private final Constructor<?> constructor;

        private StringBasedParamConverter(final Method factory, final Constructor<?> constructor) {
            this.factory = factory;
            this.constructor = constructor;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T fromString(final String value) {
            try {
                if (factory != null) {
                    return (T) factory.invoke(null, value);
                } else if (constructor != null) {
                    return (T) constructor.newInstance(value);
                }
                return (T) value;
            } catch (final ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not convert parameter value " + value, e);
            }
        }

        @Override
        public String toString(final T value) {
            return String.valueOf(value);
        }
    }
}
