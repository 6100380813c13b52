/*
 * Runs the update client against a one-shot HTTP server on a loopback socket and checks both
 * directions of the exchange. A pool thread accepts one connection and reads the headers up to the
 * blank line. It then reads the body, whose length it takes from Content-Length, replies with a
 * fixed JSON document and hands the body back through a Future. The test thread calls
 * checkForUpdate, then compares the captured body with the request fields and the parsed response
 * with the reply.
 */
package com.fenletor.hivemq.jobs.update.client;

import com.fenletor.hivemq.jobs.update.entity.UpdateRequest;
import com.fenletor.hivemq.jobs.update.entity.UpdateResponse;
import com.google.common.base.Charsets;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateHTTPClientTest {

    @Test
    public void request_reaches_the_server_and_its_answer_is_parsed() throws Exception {
        final ObjectMapper objectMapper = new ObjectMapper();
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
        // expected connection.
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Future<String> received = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try (Socket socket = server.accept()) {
                        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.UTF_8));
                        int length = 0;
                        // The header block ends at the first empty line; a missing Content-Length
                        // leaves length at 0 and the body empty.
                        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                // "content-length:" is 15 characters long, so substring(15) leaves
                                // only the value, which trim cleans of spaces.
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        final char[] body = new char[length];
                        // A single read call fills the buffer with the request body that was
                        // announced in the header.
                        in.read(body);
                        final byte[] answer = "{\"updateAvailable\":true,\"latestVersion\":\"9.9.9\"}".getBytes(Charsets.UTF_8);
                        final OutputStream out = socket.getOutputStream();
                        // The reply carries its own Content-Length, so the client knows where the
                        // JSON ends without waiting for the socket to close.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes(Charsets.UTF_8));
                        out.write(answer);
                        return new String(body);
                    }
                }
            });
            final URI uri = URI.create("http://127.0.0.1:" + server.getLocalPort() + "/update");
            final UpdateHTTPClient client = new UpdateHTTPClient(objectMapper, uri,
                    new HttpUpdateClientPipelineFactory(new HttpUpdateResponseClientHandler(objectMapper), uri));

            final UpdateResponse response = client.checkForUpdate(new UpdateRequest("id-1", "1.0.0"));

            // The 5 s timeout makes the test fail rather than hang if the server thread never got
            // a request.
            final String body = received.get(5, TimeUnit.SECONDS);
            // The body is the assertion message, so a failure shows exactly what the client sent.
            assertTrue(body, body.contains("\"id\":\"id-1\"") && body.contains("\"version\":\"1.0.0\""));
            assertTrue(response.isUpdateAvailable());
            assertEquals("9.9.9", response.getLatestVersion());
        }
    }
}
