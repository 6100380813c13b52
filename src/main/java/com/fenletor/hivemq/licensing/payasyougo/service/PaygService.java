/*
 * Contract for the pay-as-you-go server exchange: registration, price category changes,
 * heartbeats, goodbye and shutdown.
 */
package com.fenletor.hivemq.licensing.payasyougo.service;

public interface PaygService {

    boolean connectedToPaygServer();

	void sendStartRequest();

	void sendPriceCategoryChangedRequest(String newPriceCategoryId);

    void sendHeartbeatRequest();

    void sendByeRequest();

    void shutdown() throws InterruptedException;
}
