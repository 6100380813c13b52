/*
 * Starts the REST service once per class on a free loopback port with two JAX-RS resource classes,
 * then drives it through HttpURLConnection. The tests expect POJOs rendered as JSON and plain-text
 * bodies echoed back. They also expect int and String path parameters, JSON bodies read into an
 * object and into a typed list, and 404 for an unknown path or an unmatched method. For the error
 * resource they expect the status from a WebApplicationException's response, 500 for an unchecked
 * exception or an unwritable POJO, and 501 for a GenericEntity return. The server state is static,
 * shared by every test, and stopped after the last one.
 */
package com.fenletor.hivemq.rest;

import com.fenletor.hivemq.rest.ioc.RestServiceModule;
import com.fenletor.hivemq.services.RESTServiceImpl;
import com.fenletor.hivemq.spi.services.rest.RESTConfig;
import com.google.common.io.ByteStreams;
import com.google.inject.Guice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A plugin's resources behind the REST service, asked over HTTP on loopback.
 */
public class NettyRESTServerTest {

    /**
     * Public fields in declaration order; the tests expect the JSON {"id":..,"name":..} in that
     * order.
     */
    public static class Thing {
        public int id;
        public String name;

        Thing(final int id, final String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Has only the implicit no-argument constructor and public fields, the shape that the JSON
     * request bodies below fill.
     */
    public static class Item {
        public String name;
        public int count;
    }

    @Path("/things")
    public static class ThingResource {

        /**
         * The text/plain body arrives as a String, and the id template segment is converted to
         * int. Example: PUT /things/8 with "lamp" gives "put 8:lamp".
         */
        @PUT
        @Path("{id}")
        @Consumes(MediaType.TEXT_PLAIN)
        public String put(@PathParam("id") final int id, final String body) {
            return "put " + id + ":" + body;
        }

        /**
         * Accepts two media types; the test sends JSON. {"name":"lamp","count":3} on
         * /things/3/items gives a Thing named "lampx3".
         */
        @POST
        @Path("{id}/items")
        @Consumes({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
        @Produces(MediaType.APPLICATION_JSON)
        public Thing create(@PathParam("id") final int id, final Item item) {
            return new Thing(id, item.name + "x" + item.count);
        }

        @POST
        @Path("{id}/batch")
        @Consumes(MediaType.APPLICATION_JSON)
        public String batch(@PathParam("id") final int id, final List<Item> items) {
            int count = 0;
            for (final Item item : items) {
                count += item.count;
            }
            return id + ":" + count;
        }

        /**
         * Shares the one-segment template with put and post; the HTTP method alone selects among
         * them.
         */
        @GET
        @Path("{id}")
        @Produces(MediaType.APPLICATION_JSON)
        public Thing get(@PathParam("id") final int id) {
            return new Thing(id, "thing" + id);
        }

        /**
         * The String template variable takes any single segment, so POST /things/box with "hello"
         * answers "box:hello".
         */
        @POST
        @Path("{name}")
        @Consumes(MediaType.TEXT_PLAIN)
        @Produces(MediaType.TEXT_PLAIN)
        public String post(@PathParam("name") final String name, final String body) {
            return name + ":" + body;
        }
    }

    @Path("/errors")
    public static class ErrorResource {

        @GET
        @Path("conflict")
        public String conflict() {
            // The status and entity travel inside the exception; the test expects 409 with body
            // "taken".
            throw new WebApplicationException(Response.status(409).entity("taken").build());
        }

        @GET
        @Path("created")
        public Response created() {
            // A returned Response passes through with its status and headers; the test expects 201
            // and the Location value.
            return Response.status(201).header("Location", "/things/9").build();
        }

        @GET
        @Path("broken")
        public String broken() {
            // An unchecked exception from a resource method is expected to become a 500.
            throw new IllegalStateException("broken");
        }

        @GET
        @Path("generic")
        public GenericEntity<String> generic() {
            // The anonymous subclass fixes the generic type. The test expects 501 for this return
            // value.
            return new GenericEntity<String>("generic") {
            };
        }

        @GET
        @Path("pojo")
        public Thing pojo() {
            // No @Produces here, so the produced type is a wildcard. The test expects 500 for this
            // POJO.
            return new Thing(1, "no writer for */*");
        }
    }

    private static RESTServiceImpl restService;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 picks a free port. Closing the socket before start lets the REST service
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The service comes from a Guice injector over RestServiceModule, so its dependencies are
        // wired as in the module.
        restService = Guice.createInjector(new RestServiceModule()).getInstance(RESTServiceImpl.class);

        // The config binds only to loopback on the chosen port and registers both resource
        // classes.
        restService.start(new RESTConfig() {
            @Override
            public int getPort() {
                return port;
            }

            @Override
            public String getBindAddress() {
                return "127.0.0.1";
            }

            @Override
            public Collection<Class<?>> getResources() {
                return Arrays.<Class<?>>asList(ThingResource.class, ErrorResource.class);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        restService.stop();
    }

    @Test
    public void get_json_post_text_with_path_params_and_unknown_path_404() throws Exception {
        assertTrue(restService.isRunning());

        // The query parameter has no matching method parameter; the expected body shows it does
        // not affect routing.
        final HttpURLConnection get = open("/things/7?ignored=1", "GET");
        assertEquals(200, get.getResponseCode());
        assertEquals("{\"id\":7,\"name\":\"thing7\"}", body(get));

        final HttpURLConnection post = send("/things/box", "POST", MediaType.TEXT_PLAIN, "hello");
        assertEquals(200, post.getResponseCode());
        assertEquals("box:hello", body(post));

        assertEquals(404, open("/nothing/here", "GET").getResponseCode());
        // DELETE on a path that exists for other methods is expected to give 404, not 405.
        assertEquals(404, open("/things/7", "DELETE").getResponseCode());
    }

    @Test
    public void put_a_json_body_into_an_object_through_a_method_with_two_consumed_types_and_a_json_list_into_a_typed_list() throws Exception {
        final HttpURLConnection put = send("/things/8", "PUT", MediaType.TEXT_PLAIN, "lamp");
        assertEquals(200, put.getResponseCode());
        assertEquals("put 8:lamp", body(put));

        final HttpURLConnection create = send("/things/3/items", "POST", MediaType.APPLICATION_JSON, "{\"name\":\"lamp\",\"count\":3}");
        assertEquals(200, create.getResponseCode());
        assertEquals("{\"id\":3,\"name\":\"lampx3\"}", body(create));

        final HttpURLConnection batch = send("/things/4/batch", "POST", MediaType.APPLICATION_JSON,
                "[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]");
        assertEquals(200, batch.getResponseCode());
        assertEquals("4:3", body(batch));
    }

    @Test
    public void errors_are_answered_by_the_mappers() throws Exception {
        final HttpURLConnection conflict = open("/errors/conflict", "GET");
        assertEquals(409, conflict.getResponseCode());
        assertEquals("taken", body(conflict));

        final HttpURLConnection created = open("/errors/created", "GET");
        assertEquals(201, created.getResponseCode());
        assertEquals("/things/9", created.getHeaderField("Location"));
        assertEquals(500, open("/errors/broken", "GET").getResponseCode());

        assertEquals(501, open("/errors/generic", "GET").getResponseCode());
        assertEquals(500, open("/errors/pojo", "GET").getResponseCode());
    }

    private static HttpURLConnection open(final String path, final String method) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // A 5000 ms read timeout makes a stalled server fail the test instead of hanging it.
        connection.setReadTimeout(5000);
        return connection;
    }

    private static HttpURLConnection send(final String path, final String method, final String type, final String content) throws IOException {
        final HttpURLConnection connection = open(path, method);
        // Setting doOutput lets the connection send a body. Closing the output stream completes
        // the request before any response is read.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String body(final HttpURLConnection connection) throws IOException {
        // For a status of 400 or higher, HttpURLConnection.getInputStream throws, so the error
        // stream is read instead. Calling getResponseCode first also sends the request.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
