/*
 * Builds the argument array for a routed resource method, one slot per declared parameter in
 * declaration order. A parameter carrying a JAX-RS param annotation gets a string from
 * ParamValueExtractor, and the first matching ParamConverterProvider turns that string into the
 * parameter type. Any other parameter is read from the request body by the first MessageBodyReader
 * that accepts one of the route's consumes media types. Where no value is found, or conversion or
 * an IOException stops reading, the slot gets null so the later positions still match.
 */
package com.fenletor.hivemq.rest.invoke;

import com.fenletor.hivemq.rest.MethodParameterInformation;
import com.fenletor.hivemq.rest.exceptions.NotYetImplementedException;
import com.fenletor.hivemq.rest.invoke.param.extract.ParamValueExtractor;
import com.fenletor.hivemq.rest.invoke.param.registry.ParamConverterProviderRegistry;
import com.fenletor.hivemq.rest.messagebodyproviders.registry.MessageBodyProviderRegistry;
import com.fenletor.hivemq.rest.routing.RoutingInformation;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceParametersCreator {

    private static final Logger log = LoggerFactory.getLogger(ResourceParametersCreator.class);
    private final ParamValueExtractor paramValueExtractor;
    private final ParamConverterProviderRegistry converterRegistry;
    private final MessageBodyProviderRegistry messageBodyProviderRegistry;

    @Inject
    ResourceParametersCreator(final ParamValueExtractor paramValueExtractor,
                              final ParamConverterProviderRegistry converterRegistry,
                              final MessageBodyProviderRegistry messageBodyProviderRegistry) {
        this.paramValueExtractor = paramValueExtractor;
        this.converterRegistry = converterRegistry;
        this.messageBodyProviderRegistry = messageBodyProviderRegistry;
    }

    /**
     * Every branch that completes appends exactly one element per parameter, which keeps the array
     * aligned with Method.invoke's positional arguments. A new branch that skipped its add would
     * shift all later arguments.
     */
    public Object[] createParameters(String url, final RoutingInformation routingInformation, final byte[] messageBody) {
        List<Object> params = new ArrayList<>();
        List<MethodParameterInformation> methodParameters = routingInformation.getInvocationInformation().getMethodParameters();
        for (MethodParameterInformation methodParameter : methodParameters) {

            // Any of the six param annotations sends the parameter down the string-conversion path
            // instead of the body path.
            if (isParamAnnotated(methodParameter)) {
                Optional<String> value = paramValueExtractor.extract(methodParameter.getAnnotations(),
                        url,
                        routingInformation);
                // continue skips the converter lookup, so converters never receive a missing
                // value.
                if (!value.isPresent()) {
                    params.add(null);
                    continue;
                }

                try {
                    params.add(instantiateParameter(methodParameter, value.get()));
                } catch (Exception e) {
                    log.warn("An error occurred while instantiating parameter. Using null instead", e);
                    params.add(null);
                }
            } else {
                Optional<Pair<MessageBodyReader, MediaType>> messageBodyReaderAndMediaType = getMessageBodyReaderAndMediaType(methodParameter, routingInformation);
                if (messageBodyReaderAndMediaType.isPresent()) {
                    try {
                        // The reader gets the parameter's class, generic type, annotations and the
                        // matched media type. The HTTP headers argument is null, and the whole
                        // body is offered as a fresh stream.
                        Object o = messageBodyReaderAndMediaType
                                .get()
                                .getKey()
                                .readFrom(methodParameter.getType(),
                                        methodParameter.getGenericType(),
                                        extractAnnotations(methodParameter),
                                        messageBodyReaderAndMediaType.get().getValue(),
                                        null,
                                        new ByteArrayInputStream(messageBody));
                        params.add(o);
                    } catch (IOException e) {
                        e.printStackTrace();
                        params.add(null);
                    }
                } else {
                    // No reader for any consumes type, including an empty consumes set, yields
                    // null.
                    params.add(null);
                }
            }
        }

        return params.toArray();
    }

    private Optional<Pair<MessageBodyReader, MediaType>> getMessageBodyReaderAndMediaType(final MethodParameterInformation methodParameter,
                                                                                          final RoutingInformation routingInformation) {

        // Media types form the outer loop, so the route's consumes order beats reader registration
        // order. With consumes [json, xml] and an xml-only reader registered first, a json reader
        // later in the list still wins.
        for (MediaType mediaType : routingInformation.getConsumesMediaTypes()) {
            for (MessageBodyReader messageBodyReader : messageBodyProviderRegistry.getMessageBodyReaders()) {
                if (messageBodyReader.isReadable(methodParameter.getType(), methodParameter.getGenericType(), extractAnnotations(methodParameter), mediaType)) {
                    return Optional.of(Pair.of(messageBodyReader, mediaType));
                }
            }
        }
        return Optional.absent();
    }

    private boolean isParamAnnotated(final MethodParameterInformation methodParameter) {
        for (Annotation annotation : methodParameter.getAnnotations()) {
            // DefaultValue or other annotations alone do not count, and such a parameter goes to
            // the body path.
            if (annotation instanceof PathParam || annotation instanceof HeaderParam || annotation instanceof QueryParam || annotation instanceof FormParam || annotation instanceof MatrixParam || annotation instanceof CookieParam) {
                return true;
            }
        }
        return false;
    }

    /**
     * Providers are asked in registry order and the first non-null converter is used.
     * Optional.fromNullable is needed because a JAX-RS provider's getConverter returns null for
     * types it does not support.
     */
    private Object instantiateParameter(final MethodParameterInformation methodParameter, final String value) {
        for (ParamConverterProvider paramConverterProvider : converterRegistry.getParamConverters()) {
            Annotation[] annotations = extractAnnotations(methodParameter);
            Optional<? extends ParamConverter<?>> paramConverter = Optional.fromNullable(paramConverterProvider
                    .getConverter(methodParameter.getType(), methodParameter.getGenericType(), annotations));
            if (paramConverter.isPresent()) {
                // Exceptions thrown by the converter itself go up to the catch in createParameters
                // and become null.
                return paramConverter.get().fromString(value);
            }
        }

        // Reached when the registry is empty or no provider supports the parameter's type.
        throw new NotYetImplementedException();
    }

    /**
     * Copies the annotation list into the array form that the JAX-RS provider methods take. This
     * runs again for each provider and reader check.
     */
    private Annotation[] extractAnnotations(final MethodParameterInformation methodParameter) {
        return methodParameter.getAnnotations().toArray(new Annotation[methodParameter.getAnnotations().size()]);
    }
}
