package com.fenletor.hivemq;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Helpers the broker job tests share: a free loopback port, the properties of an in-memory broker on
 * loopback, and a Paho callback that collects what a client receives as "topic payload".
 */
public final class MqttTestSupport {

    private MqttTestSupport() {
    }

    /** A port that was free on loopback a moment ago. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Properties for an in-memory broker on 127.0.0.1:{@code port} that does not check for updates. */
    public static Map<String, String> brokerProps(final int port) {
        final Map<String, String> props = new HashMap<String, String>();
        props.put("global.port", String.valueOf(port));
        props.put("global.ipAddress", "127.0.0.1");
        props.put("global.checkForUpdates", "false");
        props.put("memoryMode", "true");
        return props;
    }

    /** A callback that adds every arriving message to {@code received} as "topic payload" (payload as UTF-8). */
    public static MqttCallback collectingInto(final BlockingQueue<String> received) {
        return new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
            }
        };
    }
}
