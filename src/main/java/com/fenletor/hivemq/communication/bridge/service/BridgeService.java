/*
 * Base lifecycle for one bridge. Start and stop requests run as tasks on a private single-thread
 * executor, so moves between STOPPED, STARTING, RUNNING, STOPPING and FAILURE never overlap.
 * Subclasses supply startUp and shutDown. An exception from either of them fails the returned
 * future, sets FAILURE and is passed to the subclass's onFailure. The blocking start and stop wait
 * for their task but do not rethrow its failure.
 */
package com.fenletor.hivemq.communication.bridge.service;

import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.bridge.State;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BridgeService
{
	private static Logger log = LoggerFactory.getLogger(BridgeService.class);

	/**
	 * With a single thread, a stop that is queued after a start always runs after that start
	 * finishes.
	 */
	protected final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors
			.newSingleThreadExecutor());

	/**
	 * Volatile because the executor thread and the callbacks write it while other threads read it
	 * through getState.
	 */
	private volatile State state = State.STOPPED;

	public ListenableFuture<Void> startAsync()
	{
		ListenableFuture<Void> submit = executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// A start is accepted only from STOPPED or FAILURE. From any other state the task
				// returns normally, so the future still succeeds.
				if (state != State.STOPPED && state != State.FAILURE)
				{
					log.warn("Could not start BridgeService because it's not stopped. It's in state {}", state);
					return;
				}
				state = State.STARTING;
				try
				{
					startUp();
				}
				catch (Exception e)
				{
					// Wrapping the exception fails the future. The state stays STARTING until the
					// failure callback sets FAILURE.
					throw new RuntimeException(e);
				}
				state = State.RUNNING;
			}
		}, null);

		Futures.addCallback(submit, new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(@Nullable Void result)
			{
			}

			@Override
			public void onFailure(Throwable t)
			{
				state = State.FAILURE;
				BridgeService.this.onFailure(t);
			}
		});
		return submit;
	}

	public void start()
	{
		try
		{
			startAsync().get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e)
		{

		}
	}

	public ListenableFuture<Void> stopAsync()
	{
		ListenableFuture<Void> submit = executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// A stop from any state other than RUNNING, including STARTING or FAILURE, only
				// logs a warning and the state stays as it is.
				if (state == State.RUNNING)
				{
					state = State.STOPPING;
					try
					{
						shutDown();
					}
					catch (Exception e)
					{
						// As with startUp, the state stays STOPPING until the failure callback
						// replaces it with FAILURE.
						throw new RuntimeException(e);
					}
					state = State.STOPPED;
				}
				else
				{
					log.warn("Could not stop BridgeService because it isn't running. It's in state {}", state);
				}
			}
		}, null);

		Futures.addCallback(submit, new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(@Nullable Void result)
			{

			}

			@Override
			public void onFailure(Throwable t)
			{
				state = State.FAILURE;
				BridgeService.this.onFailure(t);
			}
		});
		return submit;
	}

	public void stop()
	{
		try
		{
			stopAsync().get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e)
		{

		}
	}

	public State getState()
	{
		return state;
	}

	protected abstract void startUp() throws Exception;

	protected abstract void shutDown() throws Exception;

	protected abstract void onFailure(final Throwable t);

	public abstract StartType startType();

	public abstract void publish(PUBLISH publish);

	public abstract Bridge getConfig();
}
