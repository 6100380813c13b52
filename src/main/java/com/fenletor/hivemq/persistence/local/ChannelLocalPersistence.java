/*
 * Joins the local store contract, with string keys and Netty channel values, to channel
 * persistence.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;

import org.jboss.netty.channel.Channel;

public interface ChannelLocalPersistence extends LocalPersistence<String, Channel>, ChannelPersistence {
}
