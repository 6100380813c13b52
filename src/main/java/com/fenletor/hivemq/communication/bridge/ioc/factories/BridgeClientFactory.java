/*
 * Assisted-inject factory that builds a BridgeClient for one Bridge configuration.
 */
package com.fenletor.hivemq.communication.bridge.ioc.factories;

import com.fenletor.hivemq.communication.bridge.client.BridgeClient;
import com.fenletor.hivemq.spi.bridge.Bridge;

public interface BridgeClientFactory
{
	public BridgeClient create(Bridge config);
}
