/*
 * Wraps one CHANGEDPRICECATEGORY request to the PAYG server in a Callable so it can be run on an
 * executor. The pre-encoded bytes go through the HTTP client once, and the typed response is
 * returned. Both a null reply and a PaygException end in a PaygServerCommunicationException for
 * the caller.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.commands;

import com.fenletor.hivemq.licensing.payasyougo.client.PaygHTTPClient;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.CHANGEDPRICECATEGORYResponse;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygException;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygServerCommunicationException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CHANGEDPRICECATEGORYRequestCommand implements Callable<CHANGEDPRICECATEGORYResponse> {

    private static final Logger log = LoggerFactory.getLogger(CHANGEDPRICECATEGORYRequestCommand.class);

    private final PaygHTTPClient httpClient;
    /**
     * Already-encoded request body. This class neither builds nor inspects it.
     */
    private final byte[] requestBytes;

    public CHANGEDPRICECATEGORYRequestCommand(final PaygHTTPClient httpClient, final byte[] requestBytes) {
        this.httpClient = httpClient;
        this.requestBytes = requestBytes;
    }

    @Override
    public CHANGEDPRICECATEGORYResponse call() throws Exception {
        try {
            final CHANGEDPRICECATEGORYResponse response = httpClient.sendPaygRequest(requestBytes, CHANGEDPRICECATEGORYResponse.class);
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
