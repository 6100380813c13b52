/*
 * Handles the CONNECT of one channel in a fixed order. It logs in a Subject built from the CONNECT
 * and the channel certificate, fires the plugin callbacks for login, restrictions and connect, and
 * only then writes the client's state onto the channel. After that it takes over any older
 * connection of the client, opens the session and adds the keep-alive handler. Last it sends the
 * CONNECT upstream and writes the accepting CONNACK, whose successful write makes InFlightHandler
 * send the session's pending messages. Every plugin callback is awaited with a blocking get, and
 * any refusal writes a refusing CONNACK and closes the channel before any channel or session state
 * has changed.
 */
package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.PipelineConstants;
import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.BridgeStorage;
import com.fenletor.hivemq.handler.CertificateStorage;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.handler.ProtocolVersionStorage;
import com.fenletor.hivemq.handler.SessionPurger;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.handler.protocol.qos.InFlightHandler;
import com.fenletor.hivemq.persistence.cluster.ClientSessionClusterPersistence;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.security.ClientToken;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.callback.exception.RefusedConnectionException;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.ProtocolVersion;
import com.fenletor.hivemq.spi.message.ReturnCode;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.security.Restriction;
import com.google.common.base.Optional;
import com.google.inject.Provider;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per channel. Logs the client in through the plugins' callbacks, takes over an older connection
 * with the same client identifier, opens a clean or persistent session, answers with a CONNACK and
 * enforces the keep-alive. The CONNECT is passed upstream only for an accepted client, after the
 * channel's state is set, because the handlers behind this one read it.
 */
public class ConnectMessageHandler extends SimpleChannelUpstreamHandler implements PipelineConstants,
        SubjectStorage, ClientIdentifierStorage, ProtocolVersionStorage, BridgeStorage, CertificateStorage {

    private static final Logger log = LoggerFactory.getLogger(ConnectMessageHandler.class);

    private final Provider<Subject> subjectProvider;
    private final CallbackExecutor callbackExecutor;
    private final ChannelPersistence channelPersistence;
    private final ClientSessionPersistence clientSessionPersistence;
    private final SessionPurger sessionPurger;
    private final Timer timer;
    private final ClientSessionClusterPersistence clientSessionClusterPersistence;
    private final Configurations configurations;
    /**
     * A plain instance field, so rejecting a second CONNECT only works when each channel's
     * pipeline has its own instance of this handler.
     */
    private boolean connectReceived = false;

    @Inject
    public ConnectMessageHandler(final Provider<Subject> subjectProvider,
                          final CallbackExecutor callbackExecutor,
                          final ChannelPersistence channelPersistence,
                          final ClientSessionPersistence clientSessionPersistence,
                          final SessionPurger sessionPurger,
                          final Timer timer,
                          final ClientSessionClusterPersistence clientSessionClusterPersistence,
                          final Configurations configurations) {
        this.subjectProvider = subjectProvider;
        this.callbackExecutor = callbackExecutor;
        this.channelPersistence = channelPersistence;
        this.clientSessionPersistence = clientSessionPersistence;
        this.sessionPurger = sessionPurger;
        this.timer = timer;
        this.clientSessionClusterPersistence = clientSessionClusterPersistence;
        this.configurations = configurations;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        // Only a CONNECT is handled here; every other message goes on unchanged.
        if (!(e.getMessage() instanceof CONNECT)) {
            super.messageReceived(ctx, e);
            return;
        }
        final Channel channel = ctx.getChannel();
        // A second CONNECT on the same connection is a protocol violation
        if (connectReceived) {
            // The client identifier is only stored after a successful login, so this can log null
            // when the first CONNECT was refused but the channel is not yet closed.
            log.debug("Client {} sent a second CONNECT. Disconnecting", clientIdentifier.get(channel));
            channel.close();
            return;
        }
        // Set before login, so even a refused first CONNECT makes any later CONNECT on this
        // channel close it.
        connectReceived = true;

        final CONNECT connect = (CONNECT) e.getMessage();
        final String clientId = connect.getClientIdentifier();
        // Bundles the identifier, credentials, channel certificate and bridge flag, used both for
        // login and for the failed-login callback.
        final ClientToken token = new ClientToken(clientId, connect.getUsername(), connect.getPassword(),
                channelCertificate.get(channel), connect.isBridge());
        final Subject subject = subjectProvider.get();
        try {
            // A failed login raises AuthenticationException; its return code goes into the
            // refusing CONNACK, and the failed-login callback runs before that CONNACK is written.
            subject.login(token);
        } catch (AuthenticationException ae) {
            log.debug("Client {} could not be authenticated", clientId);
            callbackExecutor.onAfterFailedLogin(ae, token);
            refuse(channel, ae.getReturnCode());
            return;
        }
        final ClientData clientData = subject.getClientData();
        callbackExecutor.onAfterLoginSuccess(clientData);
        // Runs before the connect callbacks and blocks until the restrictions callbacks finish.
        applyRestrictions(subject, clientData);

        // Non-null means refused, and since nothing is stored on the channel yet, a refused client
        // leaves no channel state and no session change behind.
        final ReturnCode refusal = callOnConnect(connect, clientData);
        if (refusal != null) {
            refuse(channel, refusal);
            return;
        }

        // Written before the CONNECT goes upstream and before the CONNACK, so the handlers behind
        // this one find them set.
        channelSubject.set(channel, subject);
        clientIdentifier.set(channel, clientId);
        protocolVersion.set(channel, connect.getProtocolVersion());
        isBridge.set(channel, connect.isBridge());

        // The older channel is closed before the session is opened or purged.
        takeOverSession(clientId, channel);
        final boolean sessionPresent = openSession(connect);
        addKeepAliveHandler(ctx, connect.getKeepAliveTimer());

        // The CONNECT reaches later handlers before the CONNACK is written.
        super.messageReceived(ctx, e);

        log.debug("Client {} connected", clientId);
        // The handler registered as IN_FLIGHT_HANDLER must be an InFlightHandler, or the cast
        // throws and no CONNACK is written.
        final InFlightHandler inFlightHandler = (InFlightHandler) ctx.getPipeline().get(IN_FLIGHT_HANDLER);
        // sessionPresent is true only for a resumed persistent MQTT 3.1.1 session, as computed by
        // openSession.
        Channels.write(channel, new CONNACK(ReturnCode.ACCEPTED, sessionPresent)).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                // queued and unacknowledged messages of the session follow the CONNACK
                if (future.isSuccess()) {
                    // If the CONNACK write fails, the pending messages are not sent on this
                    // channel.
                    inFlightHandler.sendPendingMessages(channel, clientId);
                }
            }
        });
    }

    private void applyRestrictions(final Subject subject, final ClientData clientData) {
        try {
            // Blocks on the restrictions future and sets each restriction of every returned set on
            // the subject; for example, two sets {A} and {B, C} make three setRestriction calls.
            for (Set<Restriction> restrictions : callbackExecutor.onGetRestrictions(clientData).get()) {
                for (Restriction restriction : restrictions) {
                    subject.setRestriction(restriction.getType(), restriction.getValue());
                }
            }
        } catch (ExecutionException ee) {
            // A failing callback costs only the restrictions, and the client goes on to the
            // connect callbacks without them.
            log.error("A restrictions callback failed for client {}", clientData.getClientId(), ee.getCause());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, and the login continues without restrictions.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return null when every connect callback let the client in, else the return code to refuse it with
     */
    private ReturnCode callOnConnect(final CONNECT connect, final ClientData clientData) {
        try {
            // Waits for the connect callbacks; only the type of the failure's cause decides the
            // return code.
            callbackExecutor.onConnect(connect, clientData).get();
            return null;
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof RefusedConnectionException) {
                log.debug("A plugin refused the connection of client {}", clientData.getClientId());
                // A plugin that throws RefusedConnectionException turns into a not-authorized
                // CONNACK.
                return ReturnCode.REFUSED_NOT_AUTHORIZED;
            }
            log.error("A connect callback failed for client {}", clientData.getClientId(), ee.getCause());
            // Any other callback failure, like the interrupt below, refuses the client as server
            // unavailable instead of letting it in.
            return ReturnCode.REFUSED_SERVER_UNAVAILABLE;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return ReturnCode.REFUSED_SERVER_UNAVAILABLE;
        }
    }

    /**
     * The new channel is stored before the older one is closed, so the older channel's
     * ChannelDisconnectedHandler sees it no longer owns the session and leaves the session alone.
     */
    private void takeOverSession(final String clientId, final Channel channel) {
        final Optional<Channel> previous = channelPersistence.get(clientId);
        channelPersistence.persist(clientId, channel);
        // Absent on a client's first connection; the identity check keeps a channel from closing
        // itself when it is already the one stored.
        if (previous.isPresent() && previous.get() != channel) {
            log.debug("Client {} connected again. Disconnecting its older connection", clientId);
            previous.get().close();
        }
    }

    /**
     * @return whether a persistent session of the client existed, which only MQTT 3.1.1 reports
     */
    private boolean openSession(final CONNECT connect) {
        final String clientId = connect.getClientIdentifier();
        // The other nodes drop their session of this client, so they no longer queue for it
        if (configurations.global().isClusterEnabled()) {
            clientSessionClusterPersistence.clientConnected(clientId);
        }
        if (connect.isCleanSession()) {
            // A clean session is marked non-persistent and purged, and it reports no session
            // present even if one existed before.
            clientSessionPersistence.setPersistent(clientId, false);
            sessionPurger.purge(clientId);
            return false;
        }
        // Read before setPersistent overwrites it: a first persistent connect reads false and
        // reports false, and a later reconnect with clean session off reads true.
        final boolean existed = clientSessionPersistence.isPersistent(clientId);
        clientSessionPersistence.setPersistent(clientId, true);
        // An MQTT 3.1 client always gets false here, even when its persistent session existed.
        return existed && connect.getProtocolVersion() == ProtocolVersion.MQTTv3_1_1;
    }

    /**
     * A client that sends nothing for one and a half keep-alive periods is disconnected. A keep-alive of 0
     * switches this off.
     */
    private void addKeepAliveHandler(final ChannelHandlerContext ctx, final int keepAliveSeconds) {
        // A keep-alive of zero or below adds no handler at all.
        if (keepAliveSeconds <= 0) {
            return;
        }
        // Only reader idleness counts, since the writer and all-idle times are 0; for example, a
        // keep-alive of 60 gives 60 × 1500 = 90000 ms of allowed silence.
        ctx.getPipeline().addAfter(MESSAGE_DECODER, KEEP_ALIVE_HANDLER,
                new IdleStateHandler(timer, keepAliveSeconds * 1500L, 0, 0, TimeUnit.MILLISECONDS) {
                    @Override
                    protected void channelIdle(final ChannelHandlerContext idleCtx, final IdleState state,
                                               final long lastActivityTimeMillis) {
                        log.debug("Client {} sent no message within its keep-alive. Disconnecting",
                                clientIdentifier.get(idleCtx.getChannel()));
                        // Any idle event closes the channel; nothing is sent to the client first.
                        idleCtx.getChannel().close();
                    }
                });
    }

    private void refuse(final Channel channel, final ReturnCode returnCode) {
        // Uses the CONNACK without a session-present flag, and the CLOSE listener closes the
        // channel once the write completes, whether or not it succeeded.
        Channels.write(channel, new CONNACK(returnCode)).addListener(ChannelFutureListener.CLOSE);
    }
}
