/*
 * Performs one HEARTBEAT exchange with the PAYG server when called, sending the stored bytes via
 * the HTTP client. A non-null reply is returned as is. Otherwise, or when the client throws a
 * PaygException, the call fails with a PaygServerCommunicationException and is not retried here.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.commands;

import com.fenletor.hivemq.licensing.payasyougo.client.PaygHTTPClient;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.HEARTBEATResponse;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygException;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygServerCommunicationException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HEARTBEATRequestCommand implements Callable<HEARTBEATResponse> {

    private static final Logger log = LoggerFactory.getLogger(HEARTBEATRequestCommand.class);

    private final PaygHTTPClient httpClient;
    /**
     * Payload handed to the client on each call without copying.
     */
    private final byte[] requestBytes;

    public HEARTBEATRequestCommand(PaygHTTPClient httpClient, byte[] requestBytes) {
        this.httpClient = httpClient;
        this.requestBytes = requestBytes;
    }

    @Override
    public HEARTBEATResponse call() throws Exception {
        try {
            final HEARTBEATResponse response = httpClient.sendPaygRequest(requestBytes, HEARTBEATResponse.class);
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
