/*
 * Keeps bridge services keyed by their Bridge config and starts or stops them in bulk by start
 * type. It combines the per-service futures with Futures.allAsList, so the combined future fails
 * if any single start or stop fails.
 */
package com.fenletor.hivemq.communication.bridge.service;

import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class BridgeServiceManager
{
	/**
	 * Keyed by config, so adding a service whose config equals an existing key replaces the
	 * earlier service.
	 */
	private Map<Bridge, BridgeService> registry = Maps.newHashMap();

	@Inject
	BridgeServiceManager()
	{
	}

	public void add(BridgeService service)
	{
		registry.put(service.getConfig(), service);
	}

	public void removeBridge(BridgeService service)
	{
		registry.remove(service.getConfig());
	}

	public ListenableFuture<List<Void>> startAll(StartType... startTypes)
	{
		// With no types given, startAll starts only AUTOMATIC and ONCE bridges. LAZY and MANUAL
		// bridges need their types passed in explicitly.
		Set<StartType> types = Sets.newHashSet(startTypes);
		// default
		if (types.size() == 0)
			types = Sets.newHashSet(StartType.AUTOMATIC, StartType.ONCE);

		List<ListenableFuture<Void>> futures = Lists.newArrayList();
		for (BridgeService bridgeService : registry.values())
		{
			for (StartType type : types)
			{
				if (type == bridgeService.startType())
				{
					futures.add(bridgeService.startAsync());
				}
			}
		}
		// If no service matches, the list is empty and the returned future completes at once with
		// an empty list.
		return Futures.allAsList(futures);
	}

	public ListenableFuture<List<Void>> stopAll(StartType... startTypes)
	{
		// With no types given, stopAll covers every start type.
		Set<StartType> types = Sets.newHashSet(startTypes);
		// default
		if (types.size() == 0)
			types = Sets.newHashSet(StartType.values());

		List<ListenableFuture<Void>> futures = Lists.newArrayList();
		for (BridgeService bridgeService : registry.values())
		{
			for (StartType type : types)
			{
				if (type == bridgeService.startType())
				{
					futures.add(bridgeService.stopAsync());
				}
			}
		}
		return Futures.allAsList(futures);

	}

	public ListenableFuture<Void> start(BridgeService bridgeService)
	{
		return bridgeService.startAsync();
	}

	public Map<Bridge, BridgeService> getRegistryContents()
	{
		// A read-only view, so later add and removeBridge calls show through it.
		return Collections.unmodifiableMap(registry);
	}
}
