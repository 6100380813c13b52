package com.fenletor.hivemq.handler;

import java.security.cert.Certificate;

import org.jboss.netty.channel.ChannelLocal;

public interface CertificateStorage {

    /**
     * Per-channel slot holding the client certificate of a TLS connection, when the client sent one.
     */
    public static final ChannelLocal<Certificate> channelCertificate = new ChannelLocal<Certificate>();
}
