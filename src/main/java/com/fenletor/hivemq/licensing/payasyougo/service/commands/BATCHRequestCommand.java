/*
 * Sends one pre-serialized BATCH request through the PAYG HTTP client when run as a Callable and
 * returns the typed response. There is no retry: a single attempt is made. Whether the client
 * returns null or throws a PaygException, the caller receives a PaygServerCommunicationException.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.commands;

import com.fenletor.hivemq.licensing.payasyougo.client.PaygHTTPClient;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.BATCHResponse;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygException;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygServerCommunicationException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BATCHRequestCommand implements Callable<BATCHResponse> {

    private static final Logger log = LoggerFactory.getLogger(BATCHRequestCommand.class);

    private final PaygHTTPClient httpClient;
    /**
     * Sent unchanged on every call; the constructor stores the array reference it was given.
     */
    private final byte[] requestBytes;

    public BATCHRequestCommand(final PaygHTTPClient httpClient, final byte[] requestBytes) {
        this.httpClient = httpClient;
        this.requestBytes = requestBytes;
    }

    @Override
    public BATCHResponse call() throws Exception {
        try {
            final BATCHResponse response = httpClient.sendPaygRequest(requestBytes, BATCHResponse.class);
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
