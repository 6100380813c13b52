package com.fenletor.hivemq.rest.routing;

import com.fenletor.hivemq.rest.MethodParameterInformation;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Represents all available information which will be necessary to invoke a specific JAX-RS Resource method
 * <p>
 *     <strong>Remember that even if this type is technically mutable, it is actually an immutable type.</strong>
 * </p>
 */
public class InvocationInformation {

    /**
     * Only the HTTP method annotation and the method are required. Every other annotation may be
     * null and is exposed as an Optional.
     */
    private Path classPathAnnotation;
    private Path methodPathAnnotation;
    private Annotation httpMethodAnnotation;
    private Method method;
    private Produces producesClassAnnotation;
    private Consumes consumesClassAnnotation;
    private Produces producesMethodAnnotation;
    private Consumes consumesMethodAnnotation;
    private List<MethodParameterInformation> methodParameters;


    /**
     * Creates a new immutable instance class which holds all information required to invoke a JAX-RS Resource method.
     *
     * @param classPathAnnotation       the java class' {@link Path} annotation or null  if not available and {@code methodPathAnnotation} is not null
     * @param methodPathAnnotation      the java methods' {@link Path} annotation or null if not available and {@code classPathAnnotation} is not null
     * @param httpMethodAnnotation      the annotation which annotates the http method. This must be the annotation itself like {@link GET} or {@link POST}
     * @param method                    the java method to invoke to generate a JAX-RS response. <Strong>This method must work</Strong>.
     * @param producesClassAnnotation   the java classes' {@link Produces} annotation or null if not available. Can only be used for the MIME Type interception.
     * @param consumesClassAnnotation   the java classes' {@link Consumes} annotation or null if not available. Can only be used for the MIME Type interception.
     * @param producesMethodAnnotation  the java methods' {@link Produces} annotation or null if not available. Can only be used for the MIME Type interception.
     * @param consumesMethodAnnotation  the java methods' {@link Consumes} annotation or null if not available. Can only be used for the MIME Type interception.
     * @param methodParameters          a list of all parameters with corresponding information to set up the method. The method needs to have the same parameter count and order.
     *                                  If the method requires no {@link MethodParameterInformation}, just supply null or a empty list.
     */
    public InvocationInformation(Path classPathAnnotation, Path methodPathAnnotation, Annotation httpMethodAnnotation, Method method, Produces producesClassAnnotation, Consumes consumesClassAnnotation, Produces producesMethodAnnotation, Consumes consumesMethodAnnotation, List<MethodParameterInformation> methodParameters) {
        // equals, hashCode and the getters dereference these two without null checks, so they are
        // rejected here.
        Preconditions.checkNotNull(httpMethodAnnotation);
        Preconditions.checkNotNull(method);
        this.classPathAnnotation = classPathAnnotation;
        this.methodPathAnnotation = methodPathAnnotation;
        this.httpMethodAnnotation = httpMethodAnnotation;
        this.method = method;
        this.producesClassAnnotation = producesClassAnnotation;
        this.consumesClassAnnotation = consumesClassAnnotation;
        this.methodParameters = methodParameters;
        this.producesMethodAnnotation = producesMethodAnnotation;
        this.consumesMethodAnnotation = consumesMethodAnnotation;

        // Null becomes an empty list, so equals, hashCode and getMethodParameters never have to
        // handle a null list.
        if (this.methodParameters == null) {
            this.methodParameters = new ArrayList<>();
        }

    }


    /**
     * @return the java class' {@link Path} annotation or an empty {@link Optional} if not available.
     */
    public Optional<Path> getClassPathAnnotation() {
        return Optional.fromNullable(classPathAnnotation);
    }

    /**
     * @return the java method's {@link Path} annotation or an empty {@link Optional} if not available.
     */
    public Optional<Path> getMethodPathAnnotation() {
        return Optional.fromNullable(methodPathAnnotation);
    }


    /**
     * Returns the http method annotation.
     * As you already provided the annotation before as an {@link Annotation} (before somebody says that this is not type safe :-)),
     * this annotation must never be <code>null</code>!
     *
     * @return the http method annotation
     */
    public Annotation getHttpMethodAnnotation() {
        return httpMethodAnnotation;
    }

    /**
     * @return the actual java method which will the be invoked later.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * RoutingInformationBuilder uses the class-level Produces only when the method-level one is
     * absent.
     */
    public Optional<Produces> getProducesClassAnnotation() {
        return Optional.fromNullable(producesClassAnnotation);
    }

    /**
     * RoutingInformationBuilder uses the class-level Consumes only when the method-level one is
     * absent.
     */
    public Optional<Consumes> getConsumesClassAnnotation() {
        return Optional.fromNullable(consumesClassAnnotation);
    }

    public Optional<Produces> getProducesMethodAnnotation() {
        return Optional.fromNullable(producesMethodAnnotation);
    }

    public Optional<Consumes> getConsumesMethodAnnotation() {
        return Optional.fromNullable(consumesMethodAnnotation);

    }

    /**
     * @return a list of information for each method parameter
     * @see {@link Collections#unmodifiableList(java.util.List)}
     */
    public List<MethodParameterInformation> getMethodParameters() {
        // A read-only view over the stored list; callers cannot add or remove parameters through
        // it.
        return Collections.unmodifiableList(methodParameters);
    }

    /**
     * Annotations compare by type and member values. Two resource methods carrying equal
     * annotations therefore differ only by method and parameters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvocationInformation that = (InvocationInformation) o;

        // Optional annotations are compared null-safely: both null counts as equal, one null
        // counts as different.
        if (classPathAnnotation != null ? !classPathAnnotation.equals(that.classPathAnnotation) : that.classPathAnnotation != null)
            return false;
        if (consumesClassAnnotation != null ? !consumesClassAnnotation.equals(that.consumesClassAnnotation) : that.consumesClassAnnotation != null)
            return false;
        if (consumesMethodAnnotation != null ? !consumesMethodAnnotation.equals(that.consumesMethodAnnotation) : that.consumesMethodAnnotation != null)
            return false;
        // Never null here, since the constructor rejected null.
        if (!httpMethodAnnotation.equals(that.httpMethodAnnotation)) return false;
        if (!method.equals(that.method)) return false;
        // Never null after the constructor, so list equality (same elements, same order) applies
        // directly.
        if (!methodParameters.equals(that.methodParameters)) return false;
        if (methodPathAnnotation != null ? !methodPathAnnotation.equals(that.methodPathAnnotation) : that.methodPathAnnotation != null)
            return false;
        if (producesClassAnnotation != null ? !producesClassAnnotation.equals(that.producesClassAnnotation) : that.producesClassAnnotation != null)
            return false;
        if (producesMethodAnnotation != null ? !producesMethodAnnotation.equals(that.producesMethodAnnotation) : that.producesMethodAnnotation != null)
            return false;

        return true;
    }

    /**
     * Hashes the same fields that equals compares, so equal instances hash alike. An absent
     * annotation contributes 0.
     */
    @Override
    public int hashCode() {
        int result = classPathAnnotation != null ? classPathAnnotation.hashCode() : 0;
        result = 31 * result + (methodPathAnnotation != null ? methodPathAnnotation.hashCode() : 0);
        // Guaranteed non-null by the constructor checks.
        result = 31 * result + httpMethodAnnotation.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (producesClassAnnotation != null ? producesClassAnnotation.hashCode() : 0);
        result = 31 * result + (consumesClassAnnotation != null ? consumesClassAnnotation.hashCode() : 0);
        result = 31 * result + (producesMethodAnnotation != null ? producesMethodAnnotation.hashCode() : 0);
        result = 31 * result + (consumesMethodAnnotation != null ? consumesMethodAnnotation.hashCode() : 0);
        result = 31 * result + methodParameters.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Also used in the Preconditions message when a resource has no Path annotation at all.
        return
                "InvocationInformation{" +
                        "classPathAnnotation=" + classPathAnnotation +
                        ", methodPathAnnotation=" + methodPathAnnotation +
                        ", httpMethodAnnotation=" + httpMethodAnnotation +
                        ", method=" + method +
                        ", producesClassAnnotation=" + producesClassAnnotation +
                        ", consumesClassAnnotation=" + consumesClassAnnotation +
                        ", producesMethodAnnotation=" + producesMethodAnnotation +
                        ", consumesMethodAnnotation=" + consumesMethodAnnotation +
                        ", methodParameters=" + methodParameters +
                        '}';
    }
}
