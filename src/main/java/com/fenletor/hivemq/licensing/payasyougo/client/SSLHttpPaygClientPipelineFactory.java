/*
 * Builds a new pipeline for each pay-as-you-go connection: a client-mode TLS handler whose trust
 * managers come only from a truststore bundled on the classpath, an optional wire logger, the HTTP
 * client codec, a gzip decompressor, an aggregator that joins chunked bodies into one response,
 * and finally the shared response handler. The order matters because upstream data passes through
 * the stages first to last, so the response handler receives a complete, decompressed
 * HttpResponse. The SSL context and truststore are rebuilt on every getPipeline call, and a
 * truststore that cannot be loaded ends in an UnrecoverableException.
 */
package com.fenletor.hivemq.licensing.payasyougo.client;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.ioc.modules.HiveMQModule;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;
import com.google.common.annotations.VisibleForTesting;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.logging.InternalLogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates channel pipelines for HTTPS clients
 *
 */
public class SSLHttpPaygClientPipelineFactory implements ChannelPipelineFactory {


    private static final Logger log = LoggerFactory.getLogger(SSLHttpPaygClientPipelineFactory.class);
    /**
     * Names under which the stages are registered with addLast, so a stage can be looked up or
     * replaced by name.
     */
    final static String HTTP_CODEC = "codec";
    final static String COMMUNICATION_LOG = "logging_handler";
    final static String INFLATER = "inflater";
    final static String CHUNK_AGGREGATOR = "chunk_aggregator";
    final static String PAYG_RESPONSE_HANDLER = "payg_responseHandler";
    final static String PROTOCOL = "TLS";
    /**
     * Password passed to KeyStore.load when opening the bundled truststore.
     */
    private static final char[] TRUSTSTORE_PASSWORD = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    public static final String SSL = "ssl";


    /**
     * The one sharable handler instance is added to every pipeline, so all connections share it.
     */
    private final HttpPaygResponseClientHandler paygResponseHandler;
    private final Configurations configurations;

    @Inject
    protected SSLHttpPaygClientPipelineFactory(HttpPaygResponseClientHandler paygResponseHandler, Configurations configurations) {

        this.paygResponseHandler = paygResponseHandler;
        this.configurations = configurations;
    }


    @Override
    public ChannelPipeline getPipeline() throws Exception {
        /*
         * Create a Netty pipeline
         */

        ChannelPipeline pipeline = createPipeline();

        // A new context per pipeline, so the truststore resource is read again for each
        // connection.
        SSLContext clientContext = getSslContext();
        SSLEngine engine = clientContext.createSSLEngine();
        // Client mode makes the engine start the handshake as the connecting side.
        engine.setUseClientMode(true);

        // TLS comes first so that every later stage works on decrypted bytes.
        pipeline.addLast(SSL, new SslHandler(engine));
        // Wire logging is added only when the config flag and trace logging are both on; it then
        // logs hex dumps at DEBUG level.
        if(communicationLogEnabled()) {

            pipeline.addLast(COMMUNICATION_LOG, new LoggingHandler(InternalLogLevel.DEBUG,true));
        }
        /*
         * Add a codec which is able to decode and encode HTTP requests
         */

        pipeline.addLast(HTTP_CODEC, new HttpClientCodec());

        /*
         * This ChannelHandler enables the reception of HTTP GZIP compressed contentSize
         */

        pipeline.addLast(INFLATER, new HttpContentDecompressor());

        // Joins chunked bodies up to 1048576 bytes (1 MiB); a larger body makes the aggregator
        // fail instead of passing on a partial response.
        pipeline.addLast(CHUNK_AGGREGATOR, new HttpChunkAggregator(1048576));

        /*
         * A client handler which stores the received pay-as-you-go responses for the client
         */

        pipeline.addLast(PAYG_RESPONSE_HANDLER, paygResponseHandler);

        return pipeline;
    }

    /**
     * Checks, based on the configuration and the log's loglevel, if we should listen to traffic
     * @return
     */
    protected boolean communicationLogEnabled() {
        // Both conditions must hold, so setting the config flag alone has no effect unless this
        // class logs at trace.
        return configurations.payg().isCommunicationLog() && log.isTraceEnabled();
    }

    @VisibleForTesting
    protected ChannelPipeline createPipeline() {
        // Overridable hook, so a test can supply its own pipeline instance.
        return Channels.pipeline();
    }


    /**
     * Creates a TrustManagerFactory with the internal PAYG truststore
     * @return
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     */
    private TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        // Falls back to SunX509 when no default algorithm is returned.
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        KeyStore ks = getPaygTrustStore();

        // Initialising with this keystore means the trust decisions use only its certificates, not
        // the JVM's default trust anchors.
        tmf.init(ks);
        return tmf;
    }

    private SSLContext getSslContext() throws SSLException {
        try {
            SSLContext clientContext = SSLContext.getInstance(PROTOCOL);
            // No key managers and the default random source: the client presents no certificate
            // and only authenticates the server.
            clientContext.init(null, getTrustManagerFactory().getTrustManagers(), null);
            return clientContext;
        } catch (Exception e) {
            // Any failure, including the UnrecoverableException from the truststore loader, is
            // wrapped as an SSLException, which getPipeline passes on.
            throw new SSLException("Failed to initialize the client-side SSLContext", e);
        }
    }

    /**
     * Loads the internal PAYG truststore and returns it.
     *
     * @return
     * @throws UnrecoverableException if no valid truststore could be loaded
     */
    @VisibleForTesting
    KeyStore getPaygTrustStore() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // Resolved through the class loader of HiveMQModule, so the jks file must sit at the
            // root of that loader's classpath.
            ClassLoader loader = HiveMQModule.class.getClassLoader();
            URL url = loader.getResource("payg-ssl-pub.jks");
            InputStream in = url.openStream();
            // A wrong password makes KeyStore.load throw an IOException, which the catches below
            // log.
            ks.load(in, TRUSTSTORE_PASSWORD);
            return ks;
        } catch (CertificateException e) {
            log.error("A fatal error occurred while loading the PAYG truststore.", e);
        } catch (NoSuchAlgorithmException e) {
            log.error("A fatal error occurred while loading the PAYG truststore..", e);
        } catch (KeyStoreException e) {
            log.error("A fatal error occurred while loading the PAYG truststore..", e);
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch because FileNotFoundException is
            // its subclass.
            log.error("Fatal: Internal PAYG truststore not found.");
        } catch (IOException e) {
            log.error("A fatal error occurred while loading the PAYG truststore..", e);

        } catch (Exception e) {
            log.error("A fatal error occurred while loading the PAYG truststore..", e);

        }
        // Reached only after one of the catches has logged, since success returns inside the try;
        // callers never receive a null keystore.
        throw new UnrecoverableException();
    }
}
