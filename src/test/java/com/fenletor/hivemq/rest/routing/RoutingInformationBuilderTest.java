/*
 * Runs resource classes through ResourceAnalyzer, picks the InvocationInformation for a named
 * method and builds RoutingInformation from it. The first test expects a regex joined from the
 * class and method paths with slashes trimmed, literal segments quoted as \Q..\E, and each {param}
 * as a one-segment lazy match; it also checks the parameter names with their order. The second
 * test expects method media types to override class ones and a missing annotation to give the
 * wildcard type.
 */
package com.fenletor.hivemq.rest.routing;

import com.fenletor.hivemq.rest.ResourceAnalyzer;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoutingInformationBuilderTest {

    /**
     * The leading and trailing slashes on the class path are expected to disappear from the regex.
     */
    @Path("/users/")
    @Produces(MediaType.APPLICATION_JSON)
    public static class UserResource {

        /**
         * Joined with the class path this becomes users/[^/]+?/posts, with id as the only named
         * parameter.
         */
        @GET
        @Path("/{id}/posts/")
        public String posts(@PathParam("id") final String id) {
            return id;
        }

        @POST
        @Consumes(MediaType.TEXT_PLAIN)
        @Produces(MediaType.TEXT_PLAIN)
        public String create(final String body) {
            return body;
        }

        @POST
        @Path("import")
        @Consumes({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
        public String importAll(final String body) {
            return body;
        }
    }

    public static class MethodPathResource {

        @GET
        @Path("status")
        public String status() {
            return "ok";
        }
    }

    @Test
    public void path_templates_give_segment_regex_and_parameter_positions() {
        final RoutingInformation posts = route(UserResource.class, "posts");

        assertEquals("\\Qusers\\E/[^/]+?/\\Qposts\\E", posts.getRegex().pattern());
        assertTrue(posts.getRegex().matcher("users/42/posts").matches());
        assertFalse(posts.getRegex().matcher("users/42").matches());
        // [^/]+? cannot cross a slash, so "4/2" fails to fill the single id segment.
        assertFalse(posts.getRegex().matcher("users/4/2/posts").matches());
        assertEquals(1, posts.getGroupNames().size());
        assertEquals("id", posts.getGroupNames().get(0).getName());
        assertEquals(1, posts.getGroupNames().get(0).getOrder());

        assertEquals("\\Qusers\\E", route(UserResource.class, "create").getRegex().pattern());
        assertEquals("\\Qstatus\\E", route(MethodPathResource.class, "status").getRegex().pattern());
    }

    @Test
    public void method_media_types_override_class_ones_and_absent_ones_are_wildcards() {
        final RoutingInformation posts = route(UserResource.class, "posts");
        assertEquals(MediaType.APPLICATION_JSON_TYPE, posts.getProducesMediaTypes().first().getMediaType());
        assertEquals(MediaType.WILDCARD_TYPE, posts.getConsumesMediaTypes().first());

        final RoutingInformation create = route(UserResource.class, "create");
        assertEquals(MediaType.TEXT_PLAIN_TYPE, create.getProducesMediaTypes().first().getMediaType());
        assertEquals(MediaType.TEXT_PLAIN_TYPE, create.getConsumesMediaTypes().first());

        assertEquals(2, route(UserResource.class, "importAll").getConsumesMediaTypes().size());

        assertEquals(MediaType.WILDCARD_TYPE,
                route(MethodPathResource.class, "status").getProducesMediaTypes().first().getMediaType());
    }

    private static RoutingInformation route(final Class<?> resource, final String methodName) {
        // Returns the routing for the first analyzed method with that name and fails with an
        // AssertionError when none matches.
        for (final InvocationInformation info : new ResourceAnalyzer().analyze(resource)) {
            if (info.getMethod().getName().equals(methodName)) {
                return new RoutingInformationBuilder().buildRoutingInformation(info);
            }
        }
        throw new AssertionError("no resource method " + methodName);
    }
}
