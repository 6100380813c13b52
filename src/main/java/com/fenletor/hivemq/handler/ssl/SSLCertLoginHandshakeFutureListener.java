/*
 * Reacts to the end of the TLS handshake on one SSLEngine. A failed handshake closes the channel.
 * After a successful one, and only when application-level client authentication is enabled, the
 * peer's own certificate is stored against the channel through channelCertificate. If the engine
 * reports no verified peer, noClientCertHandling uses the configured mode to decide whether to
 * close the channel or go on. A certificate that cannot be encoded closes the channel.
 */
package com.fenletor.hivemq.handler.ssl;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.CertificateStorage;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;
import com.google.inject.assistedinject.Assisted;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.inject.Inject;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLCertLoginHandshakeFutureListener implements ChannelFutureListener, SubjectStorage, CertificateStorage {

    private static final Logger log = LoggerFactory.getLogger(SSLCertLoginHandshakeFutureListener.class);

    private final SSLEngine sslEngine;
    private final Configurations configurations;

    @Inject
    SSLCertLoginHandshakeFutureListener(@Assisted SSLEngine sslEngine, Configurations configurations) {

        this.sslEngine = sslEngine;
        this.configurations = configurations;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if(future.isSuccess()){
            // With application client authentication off, a successful handshake is left as it is.
            if(configurations.ssl().isSslApplicationClientAuthentication()){
                try{
                    // In the JSSE peer chain, index 0 is the peer's own certificate and any later
                    // entries are its issuers.
                    Certificate certificate = sslEngine.getSession().getPeerCertificates()[0];

                    // SHA-256 fingerprint of the client certificate; the result is not used yet
                    Hashing.sha256().hashBytes(certificate.getEncoded()).toString();

                    this.addCertificateToChannel(future, certificate);
                }catch (SSLPeerUnverifiedException ssslpue){
                    this.noClientCertHandling(future, ssslpue, configurations.ssl().getSslClientAuthenticationMode());
                }catch (CertificateEncodingException cee){
                    // getEncoded is called before the certificate is stored, so an encoding
                    // failure ends the connection with nothing attached.
                    future.getChannel().close();
                }
            }
        }else{
            future.getChannel().close();
        }
    }

    @SuppressWarnings("unused")
    private void addCertificateToChannel(ChannelFuture future, Certificate certificate) {
        // channelCertificate comes from an implemented interface and is keyed by the channel
        // object.
        channelCertificate.set(future.getChannel(), certificate);
    }

    @SuppressWarnings("unused")
    @VisibleForTesting
    void noClientCertHandling(ChannelFuture future, SSLPeerUnverifiedException ssslpue, String sslClientAuthenticationMode) {
        // Only the exact message "peer not authenticated" counts as a missing client certificate.
        // Any other unverified-peer error closes the channel whatever the mode.
        if("peer not authenticated".equals(ssslpue.getMessage())){
            // "required" closes the channel and "optional" keeps it open with no stored
            // certificate. Any other mode string, null included, keeps it open without logging,
            // since the literal-first equals calls never throw.
            if("required".equals(sslClientAuthenticationMode)){
                log.error("Client certificate authentication forced but no client certificate was provided. Disconnecting.",ssslpue);
                future.getChannel().close();
            }else if("optional".equals(sslClientAuthenticationMode)){
                log.debug("Client did not provide SSL certificate for authentication. Could not authenticate at application level");
            }
        }else{
            log.error("An error occured. Disconnecting client",ssslpue);
            future.getChannel().close();
        }
    }

}
