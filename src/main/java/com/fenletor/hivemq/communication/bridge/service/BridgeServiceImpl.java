/*
 * Runs one bridge connection on top of the BridgeService lifecycle. startUp installs disconnect
 * and connection-failure callbacks on the client according to the configured start type. It then
 * connects to the next address from an endless cycle over the configured addresses. On disconnect,
 * AUTOMATIC bridges schedule a reconnect on the shared timer, and the other three types stop the
 * service. Outgoing PUBLISH messages are matched against OUT or BOTH topic patterns, rewritten to
 * the remote prefix and sent. A LAZY bridge buffers them until a threshold starts it.
 */
package com.fenletor.hivemq.communication.bridge.service;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.bridge.client.BridgeClient;
import com.fenletor.hivemq.communication.bridge.events.ConnectionFailedEvent;
import com.fenletor.hivemq.communication.bridge.events.DisconnectedEvent;
import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.bridge.State;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import com.fenletor.hivemq.util.BridgePrefixUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service class manages the connection to one bridge.
 */
public class BridgeServiceImpl extends BridgeService
{
	private static Logger log = LoggerFactory.getLogger(BridgeServiceImpl.class);

	private final BridgeClient bridgeClient;
	private final Timer timer;
	private final TopicMatcher topicMatcher;
	private final Configurations configurations;
	/**
	 * One cycling iterator is shared by startUp, the restart task and the connection-failure
	 * callback, so every next() call moves the position for all of them.
	 */
	private final Iterator<Address> addresses;
	/**
	 * Address of the latest connect attempt. The restart task uses it to avoid retrying the same
	 * address when round robin is off.
	 */
	private Address lastAddress;
	private Bridge config;
	/**
	 * Holds copies for a LAZY bridge that isn't running. It is drained only after a start
	 * triggered from tryPublish succeeds.
	 */
	private Queue<PUBLISH> lazyQueue = new ConcurrentLinkedQueue<>();

	public BridgeServiceImpl(BridgeClient bridgeClient, Timer timer, TopicMatcher topicMatcher,
			Configurations configurations)
	{
		this.bridgeClient = bridgeClient;
		this.timer = timer;
		this.topicMatcher = topicMatcher;
		this.configurations = configurations;
		List<Address> addresses = bridgeClient.getConfig().getAddresses();
		// An empty address list would leave the cycle nothing to return, so construction fails
		// here with IllegalArgumentException.
		Preconditions.checkArgument(addresses.size() > 0, "Adresses for Bridges must at least have one entry");
		this.addresses = Iterators.cycle(addresses);
		this.config = bridgeClient.getConfig();
	}

	@Override
	protected void startUp() throws Exception
	{
		// Callbacks are installed again on every start. LAZY installs only a disconnect callback
		// and sets no connection-failed callback here.
		if (config.getStartType() == StartType.AUTOMATIC)
		{
			bridgeClient.setDisconnectEvent(new AutomaticDisconnectedEvent());
			bridgeClient.setConnectionFailedEvent(new AutomaticConnectionFailedEvent());
		}
		else if (config.getStartType() == StartType.ONCE)
		{
			bridgeClient.setDisconnectEvent(new OnceDisconnectedEvent());
			bridgeClient.setConnectionFailedEvent(new ConnectionFailedEvent()
			{
				@Override
				public void connectionFailed(Address address)
				{
					// ONCE gives up after a single failed connect: the client is disconnected and
					// no retry is scheduled.
					bridgeClient.disconnect();
					log.warn("Failed to connect to bridge '{}' with target {}:{}. "
							+ "Start type is set to once, so the Bridge will not try to connect again!", config
							.getConnectionName(), address.getHost(), address.getPort());
				}
			});
		}
		else if (config.getStartType() == StartType.LAZY)
		{
			bridgeClient.setDisconnectEvent(new LazyDisconnectedEvent());
		}
		else if (config.getStartType() == StartType.MANUAL)
		{
			bridgeClient.setDisconnectEvent(new ManualDisconnectedEvent());
			bridgeClient.setConnectionFailedEvent(new ConnectionFailedEvent()
			{
				@Override
				public void connectionFailed(Address address)
				{
					bridgeClient.disconnect();
					log.warn("Failed to connect to bridge '{}' with target {}:{}. "
							+ "Start type is set to manual, so the Bridge will not try to connect again!", config
							.getConnectionName(), address.getHost(), address.getPort());
				}
			});
		}

		// On a fresh cycle over [A, B], the first start connects to A. Later starts continue
		// wherever the shared cycle stands.
		Address next = addresses.next();
		log.info("Starting bridge connection '{}' with target {}:{}", config.getConnectionName(), next.getHost(),
				next.getPort());
		bridgeClient.connect(next);
		lastAddress = next;
	}

	@Override
	protected void shutDown() throws Exception
	{
		log.info("Shutting down bridge {}", config.getConnectionName());
		bridgeClient.disconnect();
	}

	@Override
	protected void onFailure(Throwable t)
	{
		// Runs after a failed start or stop, so the client is disconnected even if startUp had
		// already connected it.
		log.error("", t);
		bridgeClient.disconnect();
	}

	@Override
	public StartType startType()
	{
		return config.getStartType();
	}

	@Override
	public void publish(PUBLISH publish)
	{
		List<TopicPattern> topicPatterns = config.getTopicPatterns();
		for (TopicPattern topicPattern : topicPatterns)
		{
			// IN patterns are skipped. Only the first matching OUT or BOTH pattern is used,
			// because of the break below.
			if (topicPattern.getType() == TopicPattern.Type.OUT || topicPattern.getType() == TopicPattern.Type.BOTH)
			{
				// With local prefix 'local/' and pattern 'a/#', the match runs against
				// 'local/a/#'.
				String pattern = topicPattern.getLocalPrefix() + topicPattern.getPattern();
				try
				{
					if (topicMatcher.matches(pattern, publish.getTopic()))
					{
						// The change is made on a copy, so the caller's message keeps its own QoS
						// and topic.
						PUBLISH copy = PUBLISH.copy(publish);
						copy.setQoS(topicPattern.getQoS());
						copy.setTopic(BridgePrefixUtil.replacePrefix(copy.getTopic(), topicPattern.getLocalPrefix(),
                                topicPattern.getRemotePrefix()));
						tryPublish(copy);
						break;
					}
				}
				catch (InvalidTopicException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Bridge getConfig()
	{
		return config;
	}

	/**
	 * A bridge that isn't LAZY sends only while RUNNING; in any other state the copy is not sent.
	 */
	private void tryPublish(final PUBLISH copy)
	{
		// A LAZY bridge that isn't running buffers messages. With a threshold of 5, the fifth
		// buffered message triggers a start (also after a failed one), and the queue is drained once
		// the start succeeds.
		if (startType() == StartType.LAZY && getState() != State.RUNNING)
		{
			lazyQueue.add(copy);
			// Only STOPPED or FAILURE triggers a start, so messages that arrive while the bridge
			// is STARTING are only queued.
			if (lazyQueue.size() >= config.getThreshold() && (getState() == State.STOPPED || getState() == State.FAILURE))
			{
                ListenableFuture<Void> voidListenableFuture = startAsync();
                Futures.addCallback(voidListenableFuture, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable Void result) {
                        PUBLISH publish;
                        // Polls until the queue is empty, so messages queued while the start was
                        // in progress are sent as well.
                        while ((publish = lazyQueue.poll()) != null) {
                            bridgeClient.publish(publish);
                        }
                    }

                    // After a failed start the queue keeps its messages and is already at the
                    // threshold, so the very next buffered message retries the start.
                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
			}
		}
		else if (getState() == State.RUNNING)
		{
			bridgeClient.publish(copy);
		}
	}

	/**
	 * A disconnected LAZY bridge stops. Later buffering in tryPublish can start it again.
	 */
	private class LazyDisconnectedEvent implements DisconnectedEvent
	{
		@Override
		public void disconnected()
		{
			log.info("Bridge {} was disconnected and will be shut down due to the Start-Type 'LAZY' policy", config
					.getConnectionName());
			stopAsync();
		}
	}

	/**
	 * A disconnected MANUAL bridge stays stopped until a caller starts it again.
	 */
	private class ManualDisconnectedEvent implements DisconnectedEvent
	{
		@Override
		public void disconnected()
		{
			log.info("Bridge {} was disconnected and will be shut down due to the Start-Type 'MANUAL' policy", config
					.getConnectionName());
			stopAsync();
		}
	}

	/**
	 * A disconnected ONCE bridge stops and is not reconnected by this class.
	 */
	private class OnceDisconnectedEvent implements DisconnectedEvent
	{
		@Override
		public void disconnected()
		{
			log.info("Bridge {} was disconnected and will be shut down due to the Start-Type 'ONCE' policy", config
					.getConnectionName());
			stopAsync();
		}
	}

	/**
	 * AUTOMATIC reconnects through the timer after restartTimeout seconds without going through
	 * stop and start, so the state stays RUNNING.
	 */
	private class AutomaticDisconnectedEvent implements DisconnectedEvent
	{
		@Override
		public void disconnected()
		{
			int restartTimeout = config.getRestartTimeout();
			log.warn("Bridge {} got disconnected. Restarting bridge in {} seconds", config.getConnectionName(),
					restartTimeout);
			timer.newTimeout(restartTimerTask(), restartTimeout, TimeUnit.SECONDS);
		}
	}

	/**
	 * With round robin off, the first configured address is preferred. Only when it was the last
	 * attempt does the shared cycle supply another. With a single address, both next() calls
	 * return that address, so the task reconnects to it.
	 */
	private TimerTask restartTimerTask()
	{
		return new TimerTask()
		{
			@Override
			public void run(Timeout timeout) throws Exception
			{

				Address nextAddress;
				// With round robin on, the shared cycle simply advances, whatever address was
				// tried last.
				if (bridgeClient.getConfig().isRoundRobin())
				{
					nextAddress = addresses.next();
				}
				else
				{
					nextAddress = config.getAddresses().get(0);
					if (nextAddress.equals(lastAddress))
					{
						nextAddress = addresses.next();
						// The shared cycle may stand on the last address itself, so it moves on once more.
						if (nextAddress.equals(lastAddress))
						{
							nextAddress = addresses.next();
						}
					}
				}
				log.info("Trying to connect to bridge '{}' with target {}:{}", config.getConnectionName(), nextAddress
						.getHost(), nextAddress.getPort());
				bridgeClient.connect(nextAddress);
				lastAddress = nextAddress;
			}
		};
	}

	/**
	 * The next address is taken from the cycle when the failure happens, not when the timer fires.
	 */
	private class AutomaticConnectionFailedEvent implements ConnectionFailedEvent
	{
		@Override
		public void connectionFailed(final Address address)
		{
			log.warn("Failed to connect to bridge '{}' with target {}:{}", config.getConnectionName(), address
					.getHost(), address.getPort());

			final Address next = addresses.next();

			int restartTimeout;

			// With [A, B], a failure on A gets B after the connection pause. With [A] alone, A
			// comes back and the full restart timeout applies.
			if (address.equals(next))
			{
				restartTimeout = config.getRestartTimeout();
			}
			else
			{
				// if the next address differs from the failed one, use the connection pause instead of the restart timeout.
				restartTimeout = configurations.bridge().connectionPause();
			}

			timer.newTimeout(new TimerTask()
			{
				@Override
				public void run(Timeout timeout) throws Exception
				{
					log.info("Trying to connect to bridge '{}' with target {}:{}", config.getConnectionName(), next
							.getHost(), next.getPort());
					bridgeClient.connect(next);
					// lastAddress changes only when the delayed connect actually runs.
					lastAddress = next;
				}
			}, restartTimeout, TimeUnit.SECONDS);
		}
	}
}
