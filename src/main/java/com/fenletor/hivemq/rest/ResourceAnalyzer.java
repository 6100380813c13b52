package com.fenletor.hivemq.rest;

import com.fenletor.hivemq.rest.routing.InvocationInformation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.reflect.Invokable;
import com.google.common.reflect.Parameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * This class analyzes Classes for jax-rs resource methods.
 */
public class ResourceAnalyzer {

	final ImmutableSet<Class<? extends Annotation>> allowedHTTPMethodAnnotations = new ImmutableSet.Builder<Class<? extends Annotation>>()
			.add(GET.class,POST.class,PUT.class,DELETE.class,HEAD.class,OPTIONS.class)
			.build();

	/**
	 * Returns one InvocationInformation per public resource method of the class. A null class
	 * throws NullPointerException. An unsuitable type, wrong constructors or no resource method
	 * throw IllegalArgumentException.
	 */
	public Set<InvocationInformation> analyze(final Class<?> clazz) {

		Preconditions.checkNotNull(clazz, "Class must not be null");

		final Set<InvocationInformation> invocationInformation = new HashSet<InvocationInformation>();

		/*
		 * check if the type is correct for being a resource
		 */
		assertTypeIsCorrect(clazz);

        /*
         * check if predefined constructor signatures match
         */
        checkConstructors(clazz);

		/*
		 * check for all methods if it is a resource method (annotated with path)
		*/
		final Optional<Path> typePath = Optional.fromNullable(clazz.getAnnotation(Path.class));
		// inherit from the resource
		final Optional<Consumes> typeConsumesAnnotation = Optional.fromNullable(clazz.getAnnotation(Consumes.class));
		final Optional<Produces> typeProducesAnnotation = Optional.fromNullable(clazz.getAnnotation(Produces.class));

		// getMethods returns only public methods, inherited ones included, so annotated non-public
		// methods are never found.
		final Method[] methods = clazz.getMethods();

		for(final Method method : methods){
			if(isResourceMethod(method)){
				/*
				 * if it is a resourceMethod, collect all information about that method
				 */
				final List<MethodParameterInformation> parameterInformation = getMethodParameterInformation(method);
				final Optional<Path> methodPath = Optional.fromNullable(method.getAnnotation(Path.class));
				final Optional<Consumes> consumesMethodAnnotation = Optional.fromNullable(method.getAnnotation(Consumes.class));
				final Optional<Produces> producesMethodAnnotation = Optional.fromNullable(method.getAnnotation(Produces.class));
				// Throws IllegalStateException when a method has @Path but no HTTP method
				// annotation, or has more than one.
				final Annotation httpMethodParam = getHTTPMethodParam(method);


				// Class-level and method-level annotations are passed separately. Any that are
				// absent are passed as null.
				final InvocationInformation info = new InvocationInformation(typePath.orNull(), methodPath.orNull(),
						httpMethodParam, method, typeProducesAnnotation.orNull(), typeConsumesAnnotation.orNull(),
						producesMethodAnnotation.orNull(), consumesMethodAnnotation.orNull(), parameterInformation);
				invocationInformation.add(info);
			}
		}

		/*
		 * A class annotated with @Path (on class level) but without resource methods is not accepted;
		 * such classes are only stored if valid resource methods are found.
		 */
		if(typePath.isPresent()){
			// Both branches need at least one resource method. Only the error message differs.
			Preconditions.checkArgument(invocationInformation.size() > 0, "The Resource %s annotated with @Path at class-level needs at least one resource method", clazz.getCanonicalName());
		}else{
			Preconditions.checkArgument(invocationInformation.size() > 0, "%s is no resource because it's not annotated with @Path at class-level and does not define any resource method with an @Path annotation", clazz.getCanonicalName());
		}

		return invocationInformation;
	}

	/**
	 * Checks if this method is a resourceMethod by criteria of the JAX-RS specification.
	 *
	 * @param method which should be a resourceMethod
	 * @return true if it is a resourceMethod
	 */
	private boolean isResourceMethod(final Method method){
		final Invokable<?, Object> invokable = Invokable.from(method);

		final boolean pathPresent = invokable.isAnnotationPresent(Path.class);
		boolean httpAnnotationPresent = false;
		for(final Class<? extends Annotation> allowedAnnotation : allowedHTTPMethodAnnotations){
			if(invokable.isAnnotationPresent(allowedAnnotation)){
				httpAnnotationPresent = true;
				break;
			}
		}

		// @Path alone qualifies here. getHTTPMethodParam then rejects such a method if it has no
		// HTTP annotation.
		return pathPresent || httpAnnotationPresent;
	}

    /**
     * Returns the ONE HTTP Method Annotation of this method.
     * _Only_ ONE HTTP Method Annotation must be present at resource methods!
     *
     * @param method which should be a resource method.
     * @return the HTTPMethod Annotation
     */
    private Annotation getHTTPMethodParam(final Method method){
        final List<Annotation> foundAnnotations = new ArrayList<Annotation>();
        final Annotation[] annotations = method.getAnnotations();

        for(final Annotation annotation : annotations){
            for(final Class<? extends Annotation> allowedAnnotation : allowedHTTPMethodAnnotations){
                // Annotation instances are runtime proxies that implement the annotation
                // interface. Their class never equals GET.class, so an assignability test is
                // needed.
                if( allowedAnnotation.isAssignableFrom(annotation.getClass())){
                    foundAnnotations.add(annotation);
                }
            }
        }

        // Only one HTTP Annotation is allowed!
        Preconditions.checkState(foundAnnotations.size() <= 1, "Only one HTTPMethod Annotation is allowed per method!");
        // There must be AT LEAST ONE HTTP Annotation!
        Preconditions.checkState(foundAnnotations.size() > 0, "Every resource method has to have one HTTPMethod Annotation! ");

        // After the two checks, the list holds exactly one element.
        return Iterables.getOnlyElement(foundAnnotations);
    }

	/**
	 * Gets all information of the arguments of the method...
	 *
	 * ...like which class it needs and which annotations it has.
	 * @param method from which the arguments information should be collected
	 * @return all information of the arguments
	 */
	private List<MethodParameterInformation> getMethodParameterInformation(final Method method){
		final List<MethodParameterInformation> information = new ArrayList<MethodParameterInformation>();

		final Invokable<?, Object> from = Invokable.from(method);
		for(final Parameter parameter : from.getParameters()){
			// getRawType drops generic arguments, e.g. a List<String> parameter yields List; the
			// generic type keeps them for the readers and converters.
			final Class<?> type = parameter.getType().getRawType();
			final List<Annotation> annotations = Arrays.asList(parameter.getAnnotations());
			information.add(new MethodParameterInformation(type, parameter.getType().getType(), annotations));
		}

		return information;
	}

    /**
     * This method checks if predefined Constructor Signatures are followed.
	 * There must be _only_one preferred constructor (Injectable) or there must be only the default constructor.
	 *
     */
    private void checkConstructors(final Class<?> clazz) {

		int injectAnnotatedMethods = 0;
		boolean hasDefaultConstructor = false;

		final Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		for(final Constructor<?> constructor : constructors){
			final Invokable<?, ?> invokableConstructor = Invokable.from(constructor);
			// Both the javax and the Guice @Inject annotation count.
			if(invokableConstructor.isAnnotationPresent(Inject.class) || invokableConstructor.isAnnotationPresent(com.google.inject.Inject.class)){
				injectAnnotatedMethods++;
			}else if(invokableConstructor.getParameters().size() == 0){
				hasDefaultConstructor = true;
			}
		}

		// more than one method is annotated with @Inject
		Preconditions.checkArgument(injectAnnotatedMethods <= 1, "Only one constructor can be annotated with @Inject. The class %s provided %s constructors with the @Inject annotation", clazz.getCanonicalName(), injectAnnotatedMethods);
		// if we don't have injectable constructor only the default constructor should be present
		if(injectAnnotatedMethods == 0){
			// Without an @Inject constructor, the class must declare exactly one constructor and
			// it must take no arguments. An implicit default constructor satisfies this.
			Preconditions.checkArgument(constructors.length == 1 && hasDefaultConstructor, "Only the default constructor must be available if there's no explicit @Inject annotated constructor. The class %s provided the constructors %s", clazz.getCanonicalName(), Arrays.toString(constructors));
		}
    }

    /**
	 * Checks if the type of the class is a legal type for being a resource at all.
	 *
	 * @param clazz which should be checked
	 */
	private void assertTypeIsCorrect(final Class<?> clazz){
		// Interfaces, arrays, enums, primitives, abstract classes and final classes are all
		// rejected with IllegalArgumentException.
		Preconditions.checkArgument(!clazz.isInterface(), "%s is an interface but resources must not be of type interface", clazz.getCanonicalName());
		Preconditions.checkArgument(!clazz.isArray(), "%s is an array but resources must not be of type array", clazz.getCanonicalName());
		Preconditions.checkArgument(!clazz.isEnum(), "%s is an enum but resources must not be of type enum", clazz.getCanonicalName());
		Preconditions.checkArgument(!clazz.isPrimitive(), "%s is an primitive data type but resources must not be a primitive data type", clazz.getCanonicalName());
		Preconditions.checkArgument(!Modifier.isAbstract(clazz.getModifiers()), "%s is an abstract class but resources must not be an abstract class", clazz.getCanonicalName());
		Preconditions.checkArgument(!Modifier.isFinal(clazz.getModifiers()), "%s is a final class but resources must not be a non-final class", clazz.getCanonicalName());
	}
}
