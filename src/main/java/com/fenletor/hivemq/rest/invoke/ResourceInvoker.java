/*
 * Runs a routed JAX-RS resource method for one request and writes its result to the Netty channel.
 * ResourceParametersCreator turns the URL and body bytes into the argument array. The Guice
 * injector supplies an instance of the method's declaring class, and reflection calls the method
 * on it. createResponseType then wraps the return value in one of four JAXRSResponseType kinds,
 * chosen by the declared return type. That wrapper is the object written to the channel.
 */
package com.fenletor.hivemq.rest.invoke;

import com.fenletor.hivemq.rest.response.types.EntityResponseType;
import com.fenletor.hivemq.rest.response.types.GenericEntityResponseType;
import com.fenletor.hivemq.rest.response.types.JAXRSResponseType;
import com.fenletor.hivemq.rest.response.types.ResponseResponseType;
import com.fenletor.hivemq.rest.response.types.VoidResponseType;
import com.fenletor.hivemq.rest.routing.MediaTypePriority;
import com.fenletor.hivemq.rest.routing.RoutingInformation;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.google.common.base.Throwables;
import com.google.inject.Injector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.SortedSet;

import javax.inject.Inject;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceInvoker {

    private final Injector injector;
    private final ResourceParametersCreator parameterCreator;
    private static final Logger log = LoggerFactory.getLogger(ResourceInvoker.class);

    @Inject
    public ResourceInvoker(final Injector injector, final TopicMatcher topicMatcher, final ResourceParametersCreator parameterCreator) {
        this.injector = injector;
        this.parameterCreator = parameterCreator;
    }

    /**
     * Builds the arguments, obtains the resource from the injector, calls the routed method and
     * writes the wrapped result to the channel. An exception of the method is thrown on, so the
     * ExceptionResponseHandler can answer it; if reflection fails, the trace is printed.
     */
    public void invoke(final Channel channel, String url, final RoutingInformation routingInformation, final byte[] messageBody) {
        Object[] parameters = parameterCreator.createParameters(url, routingInformation, messageBody);
        Method method = routingInformation.getInvocationInformation().getMethod();
        Class<?> instanceClass = method.getDeclaringClass();
        // Whether this is a new or a shared instance depends on the Guice binding scope of the
        // declaring class; the method is invoked on whatever the injector returns.
        Object resourceInstance = injector.getInstance(instanceClass);
        try {
            Class<?> returnType = method.getReturnType();
            log.debug("Invoking method {} on object {} with parameters {}", method.getName(), resourceInstance.getClass().getCanonicalName(), Arrays.toString(parameters));
            long currentTime = System.currentTimeMillis();
            // Arguments line up with the method's parameters by position, because
            // createParameters, when it returns, has added one entry per parameter, null included.
            Object invocationReturnedObject = method.invoke(resourceInstance, parameters);
            log.debug("Invocation of method {} took {}ms", method.getName(), System.currentTimeMillis() - currentTime);
            // The declared return type picks the wrapper, not the runtime class of the returned
            // object. A method declared to return Object that yields a Response is therefore
            // wrapped as a plain entity.
            JAXRSResponseType message = createResponseType(returnType, invocationReturnedObject, routingInformation);

            channel.write(message);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // The cause is rethrown instead of the InvocationTargetException wrapper, so exception
            // mappers match on the method's own exception type. Throwables.propagate wraps checked
            // causes in a RuntimeException.
            throw Throwables.propagate(e.getCause());
        }
    }

    private JAXRSResponseType createResponseType(final Class<?> returnType, final Object invocationReturnedObject, final RoutingInformation routingInformation) {
        JAXRSResponseType message = null;

        SortedSet<MediaTypePriority> mediaTypes = routingInformation.getProducesMediaTypes();
        MediaType mediaType;

        if (mediaTypes.isEmpty()) {
            mediaType = MediaType.WILDCARD_TYPE;
        } else {
            // The set is sorted by MediaTypePriority, so this is whichever type that ordering puts
            // first. Only EntityResponseType uses the chosen media type.
            mediaType = mediaTypes.first().getMediaType();
        }

        // For void methods reflection returns null, so no value is wrapped.
        if (returnType.equals(void.class)) {
            message = new VoidResponseType();
        } else if (Response.class.isAssignableFrom(returnType)) {
            message = new ResponseResponseType((Response) invocationReturnedObject);
        } else if (GenericEntity.class.isAssignableFrom(returnType)) {
            message = new GenericEntityResponseType((GenericEntity) invocationReturnedObject);
        } else {
            message = new EntityResponseType(invocationReturnedObject, mediaType);
        }
        return message;
    }
}
