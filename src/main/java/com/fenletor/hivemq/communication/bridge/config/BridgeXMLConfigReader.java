/*
 * Turns a bridge XML file into a BridgeConfig holding Bridge objects. getConfiguration first
 * checks the file against the bridge.xsd schema from the classpath, and only then calls
 * readConfig. readConfig opens the file with Apache Commons Configuration and, for each bridge
 * index, fills one Bridge from readBridgeInformation, readNotification, readAddresses and
 * readTopicPatterns. All four readers address elements through indexed keys such as
 * "bridge(0).addresses.address(1).port". Optional elements fall back to the public default
 * constants or to literal defaults.
 */
package com.fenletor.hivemq.communication.bridge.config;

import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.Notification;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.bridge.TLSVersion;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.util.xml.XMLValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeXMLConfigReader {


    /**
     * Fallbacks passed to the getter overloads that take a default in readBridgeInformation, so a
     * bridge element that omits, say, keepAlive still yields a Bridge with keep-alive 60.
     */
    public static final int RESTART_TIMEOUT_DEFAULT_VALUE = 30;
    public static final int KEEPALIVE_DEFAULT_VALUE = 60;
    public static final int IDLE_TIMEOUT_DEFAULT_VALUE = 60;
    public static final int THRESHOLD_DEFAULT_VALUE = 10;
    public static final boolean ROUND_ROBIN_DEFAULT_VALUE = true;
    public static final boolean CLEAN_SESSION_DEFAULT_VALUE = false;
    public static final boolean TRY_PRIVATE_DEFAULT_VALUE = true;
    public static final boolean NOTIFICATIONS_ENABLED_DEFAULT_VALUE = true;
    public static final String START_TYPE_DEFAULT_VALUE = StartType.AUTOMATIC.name();

    static Logger log = LoggerFactory.getLogger(BridgeXMLConfigReader.class);

    private final XMLValidator xmlValidator;

    @Inject
    BridgeXMLConfigReader(XMLValidator xmlValidator) {
        this.xmlValidator = xmlValidator;
    }

    public BridgeConfig getConfiguration(File file) {
        BridgeConfig bridgeConfig = new BridgeConfig();

        // The schema is looked up as the classpath resource bridge.xsd through this class's
        // loader, and the file is only parsed when validation returns true.
        boolean validXML = xmlValidator.validateXMLAgainstXSD(file, BridgeXMLConfigReader.class.getClassLoader().getResource("bridge.xsd"));
        if (validXML) {
            List<Bridge> bridges = readConfig(file);
            bridgeConfig.setBridges(bridges);
        } else {
            // On failed validation setBridges is never called, so the returned BridgeConfig
            // carries whatever bridge list it was constructed with.
            log.error("The Bridge configuration file {} is invalid because it does not validate against its XML file." +
                    "Starting HiveMQ without bridges", file);
        }

        return bridgeConfig;
    }

    private List<Bridge> readConfig(File configFile) {
        List<Bridge> bridges = new ArrayList<Bridge>();
        try {
            XMLConfiguration xmlConfiguration = new XMLConfiguration(configFile);

            // The count is taken from all children of the root element, and index i then addresses
            // the i-th bridge element through the "bridge(i)" key syntax; a file with three bridge
            // elements yields indexes 0, 1 and 2.
            int numberOfBridges = xmlConfiguration.getRoot().getChildren().size();

            for (int i = 0; i < numberOfBridges; i++) {
                // The notification, addresses and topic patterns attached below are read with the
                // same index i, so they all belong to this bridge element.
                Bridge bridge = readBridgeInformation(xmlConfiguration, i);
                Notification notification = readNotification(xmlConfiguration, i);
                bridge.setNotification(notification);

                List<Address> addresses = readAddresses(xmlConfiguration, i);
                bridge.setAddresses(addresses);

                List<TopicPattern> topicPatterns = readTopicPatterns(xmlConfiguration, i);
                bridge.setTopicPatterns(topicPatterns);

                bridges.add(bridge);
            }


        } catch (ConfigurationException e) {
            // In this block only the XMLConfiguration constructor declares ConfigurationException,
            // so when it fails the loop never runs and an empty list is returned.
            log.error("An error occured while reading the bridge configuration file! The bridge config is most likely corrupt and unexpected behaviour can occur!");
        }
        return bridges;

    }

    private Bridge readBridgeInformation(XMLConfiguration xmlConfiguration, int bridgeNumber) {
        Bridge bridge = new Bridge();
        bridge.setConnectionName(xmlConfiguration.getString("bridge(" + bridgeNumber + ").connectionName"));
        bridge.setClientId(xmlConfiguration.getString("bridge(" + bridgeNumber + ").clientId"));
        // StartType.valueOf needs the exact enum constant name, so "LAZY" works while a
        // differently cased value throws IllegalArgumentException; if the element is absent, the
        // value is AUTOMATIC.
        bridge.setStartType(StartType.valueOf(xmlConfiguration.getString("bridge(" + bridgeNumber + ").startType", START_TYPE_DEFAULT_VALUE)));
        bridge.setRestartTimeout(xmlConfiguration.getInt("bridge(" + bridgeNumber + ").restartTimeout", RESTART_TIMEOUT_DEFAULT_VALUE));
        bridge.setKeepAlive(xmlConfiguration.getInt("bridge(" + bridgeNumber + ").keepAlive", KEEPALIVE_DEFAULT_VALUE));
        bridge.setIdleTimeout(xmlConfiguration.getInt("bridge(" + bridgeNumber + ").idleTimeout", IDLE_TIMEOUT_DEFAULT_VALUE));
        bridge.setRoundRobin(xmlConfiguration.getBoolean("bridge(" + bridgeNumber + ").roundRobin", ROUND_ROBIN_DEFAULT_VALUE));
        bridge.setCleanSession(xmlConfiguration.getBoolean("bridge(" + bridgeNumber + ").cleanSession", CLEAN_SESSION_DEFAULT_VALUE));
        bridge.setTryPrivate(xmlConfiguration.getBoolean("bridge(" + bridgeNumber + ").tryPrivate", TRY_PRIVATE_DEFAULT_VALUE));
        bridge.setThreshold(xmlConfiguration.getInt("bridge(" + bridgeNumber + ").threshold", THRESHOLD_DEFAULT_VALUE));
        bridge.setNotificationsEnabled(xmlConfiguration.getBoolean("bridge(" + bridgeNumber + ").notificationsEnabled", NOTIFICATIONS_ENABLED_DEFAULT_VALUE));
        return bridge;
    }

    private Notification readNotification(XMLConfiguration xmlConfiguration, int bridgeNumber) {
        // QoS defaults to 2, and the topic defaults to a $SYS path containing the literal
        // placeholder #{clientId}, which both bridge handlers replace with the bridge's client id
        // before use.
        int qos = xmlConfiguration.getInt("bridge(" + bridgeNumber + ").notification.qos", 2);
        String topic = xmlConfiguration.getString("bridge(" + bridgeNumber + ").notification.topic", "$SYS/broker/connection/#{clientId}/state");
        return new Notification(topic, QoS.valueOf(qos));
    }

    private List<Address> readAddresses(XMLConfiguration xmlConfiguration, int bridgeNumber) {
        // configurationsAt returns one sub-configuration per address element under this bridge, so
        // its size is the address count; with no addresses an empty list is returned.
        int numberOfAddresses = xmlConfiguration.configurationsAt("bridge(" + bridgeNumber + ").addresses.address").size();

        List<Address> addresses = new ArrayList<Address>();

        for (int j = 0; j < numberOfAddresses; j++) {
            // Host and port are read without a fallback, unlike the optional TLS fields below.
            int port = xmlConfiguration.getInt("bridge(" + bridgeNumber + ").addresses.address(" + j + ").port");
            String host = xmlConfiguration.getString("bridge(" + bridgeNumber + ").addresses.address(" + j + ").host");
            Address address = new Address(host, port);


            String tlsProtocol = xmlConfiguration.getString("bridge(" + bridgeNumber + ").addresses.address(" + j + ").tls.protocol");
            // TLS is switched on only when a tls.protocol element exists; without it the keystore,
            // truststore and client-authentication setters are never called on this Address.
            if (tlsProtocol != null) {
                address.setTlsEnabled(true);
                address.setTlsVersion(TLSVersion.fromString(tlsProtocol));


                String keystorePath = xmlConfiguration.getString("bridge(" + bridgeNumber + ").addresses.address(" + j + ").tls.keystore");
                // A missing keystore path becomes a null File rather than new File(null), which
                // would throw a NullPointerException; the truststore below is handled the same
                // way.
                File keystore = (keystorePath != null) ? new File(keystorePath) : null;
                address.setKeystore(keystore);

                address.setKeystorePassword(xmlConfiguration.getString("bridge(" + bridgeNumber + ").addresses.address(" + j + ").tls.keystorePassword"));

                String truststorePath = xmlConfiguration.getString("bridge(" + bridgeNumber + ").addresses.address(" + j + ").tls.truststore");
                File truststore = (truststorePath != null) ? new File(truststorePath) : null;
                address.setTrustStore(truststore);

                address.setTrustStorePassword(xmlConfiguration.getString("bridge(" + bridgeNumber + ").addresses.address(" + j + ").tls.truststorePassword"));

                // Client certificate authentication stays off unless tls.authentication is present
                // and true.
                address.setClientCertAuthentication(xmlConfiguration.getBoolean("bridge(" + bridgeNumber + ").addresses.address(" + j + ").tls.authentication", false));

            }

            addresses.add(address);
        }
        return addresses;
    }

    private List<TopicPattern> readTopicPatterns(XMLConfiguration xmlConfiguration, int bridgeNumber) {
        List<TopicPattern> topicPatterns = new ArrayList<TopicPattern>();

        // As with addresses, the number of topicPattern elements bounds the index j used in every
        // key below.
        int numberOfTopicPatterns = xmlConfiguration.configurationsAt("bridge(" + bridgeNumber + ").topicPatterns.topicPattern").size();

        for (int j = 0; j < numberOfTopicPatterns; j++) {
            TopicPattern topicPattern = new TopicPattern();
            topicPattern.setPattern(xmlConfiguration.getString("bridge(" + bridgeNumber + ").topicPatterns.topicPattern(" + j + ").topic"));
            topicPattern.setQoS(QoS.valueOf(xmlConfiguration.getInt("bridge(" + bridgeNumber + ").topicPatterns.topicPattern(" + j + ").qos")));
            topicPattern.setType(TopicPattern.Type.from(xmlConfiguration.getString("bridge(" + bridgeNumber + ").topicPatterns.topicPattern(" + j + ").direction")));
            // Prefixes default to the empty string, so the handlers' prefix + pattern
            // concatenation yields just the pattern: "" + "sensors/#" gives "sensors/#", not
            // "nullsensors/#".
            topicPattern.setLocalPrefix(xmlConfiguration.getString("bridge(" + bridgeNumber + ").topicPatterns.topicPattern(" + j + ").localPrefix", ""));
            topicPattern.setRemotePrefix(xmlConfiguration.getString("bridge(" + bridgeNumber + ").topicPatterns.topicPattern(" + j + ").remotePrefix", ""));
            topicPatterns.add(topicPattern);
        }
        return topicPatterns;
    }
}
