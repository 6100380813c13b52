/*
 * Writes bridge XML into temporary files and reads it back through BridgeXMLConfigReader with an
 * XMLValidator. One test checks that every element maps onto the Bridge, Address and TopicPattern
 * getters, and which defaults apply when elements are left out. The other checks that a document
 * the schema rejects yields an empty bridge list rather than an exception.
 */
package com.fenletor.hivemq.communication.bridge.config;

import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.util.xml.XMLValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BridgeXMLConfigReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A bridge with few elements, so the rest fall back to their defaults.
     */
    private static final String MINIMAL = "<bridge><connectionName>min</connectionName><clientId>c1</clientId>"
            + "<addresses><address><host>127.0.0.1</host><port>1884</port></address></addresses>"
            + "<topicPatterns><topicPattern><topic>a/#</topic><qos>1</qos><direction>out</direction></topicPattern></topicPatterns>"
            + "</bridge>";

    /**
     * Sets every optional element to a value other than its default, plus a TLS address and a
     * second plain one.
     */
    private static final String FULL = "<bridge><connectionName>full</connectionName><clientId>c2</clientId>"
            + "<startType>LAZY</startType><restartTimeout>5</restartTimeout><keepAlive>20</keepAlive>"
            + "<idleTimeout>7</idleTimeout><roundRobin>false</roundRobin><cleanSession>true</cleanSession>"
            + "<tryPrivate>false</tryPrivate><threshold>3</threshold><notificationsEnabled>false</notificationsEnabled>"
            + "<notification><qos>1</qos><topic>state/#{clientId}</topic></notification>"
            + "<addresses><address><host>127.0.0.1</host><port>1885</port>"
            + "<tls><protocol>TLSv1</protocol><keystore>k.jks</keystore><keystorePassword>p</keystorePassword>"
            + "<truststore>t.jks</truststore><truststorePassword>q</truststorePassword><authentication>true</authentication></tls>"
            + "</address><address><host>localhost</host><port>1886</port></address></addresses>"
            + "<topicPatterns><topicPattern><topic>b/+</topic><qos>2</qos><direction>BOTH</direction>"
            + "<localPrefix>l/</localPrefix><remotePrefix>r/</remotePrefix></topicPattern></topicPatterns>"
            + "</bridge>";

    @Test
    public void reads_every_element_and_defaults_the_absent_ones() throws Exception {
        // Bridges come back in document order, MINIMAL first.
        final List<Bridge> bridges = read("<bridges>" + MINIMAL + FULL + "</bridges>");
        assertEquals(2, bridges.size());

        final Bridge min = bridges.get(0);
        assertEquals("c1", min.getClientId());
        assertEquals(StartType.AUTOMATIC, min.getStartType());
        assertEquals(30, min.getRestartTimeout());
        assertEquals(60, min.getKeepAlive());
        assertEquals(60, min.getIdleTimeout());
        assertEquals(10, min.getThreshold());
        assertTrue(min.isRoundRobin() && min.isTryPrivate() && min.isNotificationsEnabled());
        assertFalse(min.isCleanSession());
        // The default notification topic keeps the #{clientId} placeholder unreplaced at read
        // time.
        assertEquals("$SYS/broker/connection/#{clientId}/state", min.getNotification().getTopic());
        assertEquals(QoS.EXACTLY_ONCE, min.getNotification().getQoS());
        assertEquals(1884, min.getAddresses().get(0).getPort());
        // Without a tls element, TLS is off for that address.
        assertFalse(min.getAddresses().get(0).isTlsEnabled());
        final TopicPattern minPattern = min.getTopicPatterns().get(0);
        assertEquals(TopicPattern.Type.OUT, minPattern.getType());
        // Absent prefixes read as empty strings, not null.
        assertEquals("", minPattern.getLocalPrefix());
        assertEquals("", minPattern.getRemotePrefix());

        final Bridge full = bridges.get(1);
        assertEquals(StartType.LAZY, full.getStartType());
        assertEquals(5, full.getRestartTimeout());
        assertEquals(20, full.getKeepAlive());
        assertEquals(7, full.getIdleTimeout());
        assertEquals(3, full.getThreshold());
        // All three flags are false in FULL, the opposite of their defaults above.
        assertFalse(full.isRoundRobin() || full.isTryPrivate() || full.isNotificationsEnabled());
        assertTrue(full.isCleanSession());
        assertEquals("state/#{clientId}", full.getNotification().getTopic());
        assertEquals(2, full.getAddresses().size());
        final Address tls = full.getAddresses().get(0);
        // The tls element turns TLS on, and its authentication element maps to client certificate
        // authentication.
        assertTrue(tls.isTlsEnabled() && tls.isClientCertAuthentication());
        // The keystore is held as a File whose path is the text as given.
        assertEquals("k.jks", tls.getKeystore().getPath());
        assertEquals("q", tls.getTrustStorePassword());
        final TopicPattern fullPattern = full.getTopicPatterns().get(0);
        // Direction is accepted in upper case here and in lower case in MINIMAL.
        assertEquals(TopicPattern.Type.BOTH, fullPattern.getType());
        // qos 2 maps to EXACTLY_ONCE.
        assertEquals(QoS.EXACTLY_ONCE, fullPattern.getQoS());
        assertEquals("r/", fullPattern.getRemotePrefix());
    }

    @Test
    public void file_failing_the_schema_gives_no_bridges() throws Exception {
        // the pattern has no direction
        assertTrue(read("<bridges>" + MINIMAL.replace("<direction>out</direction>", "") + "</bridges>").isEmpty());
        // A port that is not a number also fails the schema.
        assertTrue(read("<bridges>" + MINIMAL.replace("<port>1884</port>", "<port>x</port>") + "</bridges>").isEmpty());
    }

    private List<Bridge> read(final String xml) throws Exception {
        final File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // A fresh file per call keeps the two reads in one test apart.
        return new BridgeXMLConfigReader(new XMLValidator()).getConfiguration(file).getBridges();
    }
}
