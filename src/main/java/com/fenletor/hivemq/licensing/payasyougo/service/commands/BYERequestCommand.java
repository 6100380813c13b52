/*
 * Runs a single BYE request against the PAYG server as a Callable, returning the deserialized
 * BYEResponse. A null result or a PaygException from the HTTP client surfaces to the caller as a
 * PaygServerCommunicationException, with no further attempts.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.commands;

import com.fenletor.hivemq.licensing.payasyougo.client.PaygHTTPClient;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.BYEResponse;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygException;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygServerCommunicationException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BYERequestCommand implements Callable<BYEResponse> {

    private static final Logger log = LoggerFactory.getLogger(BYERequestCommand.class);

    private final PaygHTTPClient httpClient;
    /**
     * Request payload passed straight to the client; the same array is reused if call runs again.
     */
    private final byte[] requestBytes;

    public BYERequestCommand(final PaygHTTPClient httpClient, final byte[] requestBytes) {
        this.httpClient = httpClient;
        this.requestBytes = requestBytes;
    }

    @Override
    public BYEResponse call() throws Exception {
        try {
            final BYEResponse response = httpClient.sendPaygRequest(requestBytes, BYEResponse.class);
            if (response != null) {
                return response;
            }
            throw new PaygServerCommunicationException("Could not contact PAYG server");
        } catch (PaygException e) {
            log.error("Error while registering at the PAYG server: {}", e.getMessage());
            log.debug("Original exception: ", e);
        }
        throw new PaygServerCommunicationException("Did not receive a valid response");
    }
}
