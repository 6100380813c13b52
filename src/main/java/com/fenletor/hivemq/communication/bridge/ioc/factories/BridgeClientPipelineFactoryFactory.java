/*
 * Assisted-inject factory that produces a BridgeClientPipelineFactory for one bridge configuration
 * and one of its target addresses.
 */
package com.fenletor.hivemq.communication.bridge.ioc.factories;

import com.fenletor.hivemq.communication.bridge.client.BridgeClientPipelineFactory;
import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;

public interface BridgeClientPipelineFactoryFactory
{
	public BridgeClientPipelineFactory create(Bridge config, Address address);
}
