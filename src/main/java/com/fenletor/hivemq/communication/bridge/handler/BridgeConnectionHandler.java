/*
 * Opens the MQTT session for a bridge channel. When the channel opens, it gives the channel its
 * own message-id counter. When the channel connects, it records the channel's Bridge and writes a
 * CONNECT built from it: the bridge flag, clean session, client id, keep-alive, credentials when
 * present, and a will that marks the connection as down.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.handler.protocol.qos.MessageIDCounter;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.message.CONNECT;

import java.net.ConnectException;

import org.apache.commons.lang3.StringUtils;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeConnectionHandler extends SimpleChannelUpstreamHandler implements BridgeConfig, MessageIdGenerator {

    private static Logger log = LoggerFactory.getLogger(BridgeConnectionHandler.class);

    private final Bridge bridgeConfig;

    public BridgeConnectionHandler(Bridge bridgeConfig) {
        this.bridgeConfig = bridgeConfig;
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Each channel gets a fresh MessageIDCounter in the channel-local generator, set on open
        // so it exists before any message is exchanged.
        generator.set(ctx.getChannel(), new MessageIDCounter());
        super.channelOpen(ctx, e);
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // The Bridge is stored before the CONNECT is written, so handlers that later read
        // channelBridgeConfig, such as BridgePublishReceivedHandler, find this channel's settings.
        channelBridgeConfig.set(ctx.getChannel(), bridgeConfig);

        final CONNECT connectMessage = new CONNECT();

        if(bridgeConfig.isTryPrivate()) {
            connectMessage.setBridge(true);
        }
        connectMessage.setCleanSession(bridgeConfig.isCleanSession());
        connectMessage.setClientIdentifier(bridgeConfig.getClientId());
        connectMessage.setKeepAliveTimer(bridgeConfig.getKeepAlive());
        // isNotBlank rejects null, empty and whitespace-only values, so the username and password
        // flags are set only for non-blank credentials.
        if(StringUtils.isNotBlank(bridgeConfig.getUsername())) {
            connectMessage.setUsernameRequired(true);
            connectMessage.setUsername(bridgeConfig.getUsername());
        }
        if(StringUtils.isNotBlank(bridgeConfig.getPassword())) {
            connectMessage.setPasswordRequired(true);
            connectMessage.setPassword(bridgeConfig.getPassword());
        }

        if(bridgeConfig.isNotificationsEnabled()) {
            // A retained will "0" on the same topic as the "1" that BridgeConnackHandler publishes
            // after acceptance.
            connectMessage.setWill(true);
            connectMessage.setWillTopic(bridgeConfig.getNotification().getTopic().replace("#{clientId}", bridgeConfig.getClientId()));
            connectMessage.setWillMessage("0");
            connectMessage.setWillRetain(true);
            connectMessage.setWillQos(bridgeConfig.getNotification().getQoS());
        }

        e.getChannel().write(connectMessage);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // A ConnectException is dropped silently and other causes are logged; in neither case is
        // the event passed further upstream.
        if(!(e.getCause() instanceof ConnectException)) {
            log.error("A error occured:", e.getCause());
        }
    }
}
