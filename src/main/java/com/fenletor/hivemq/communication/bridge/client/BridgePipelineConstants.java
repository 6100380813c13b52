/*
 * Names under which the bridge handlers are registered in the pipeline that
 * BridgeClientPipelineFactory builds; any handler lookup or replacement by name must use these
 * exact strings.
 */
package com.fenletor.hivemq.communication.bridge.client;

public class BridgePipelineConstants {

    public static final String BRIDGE_IDLEHANDLER = "bridge_idlehandler";
    public static final String BRIDGE_MQTT_DECODER = "bridge_mqtt_decoder";
    public static final String BRIDGE_MQTT_ENCODER = "bridge_mqtt_encoder";
    public static final String BRIDGE_PINGHANDLER = "bridge_pinghandler";
    public static final String BRIDGE_PUBLISH_RECEIVEDHANDLER = "bridge_publishReceivedhandler";

    public static final String BRIDGE_CONNECTION_HANDLER = "bridge_ConnectionHandler";
    public static final String BRIDGE_SUBACK_HANDLER = "bridge_SubackHandler";


    public static final String BRIDGE_QOS_RECEIVER_HANDLER = "bridge_qosreceiverHandler";
    public static final String BRIDGE_QOS_SENDER_HANDLER = "bridge_qossenderHandler";
    public static final String BRIDGE_CONNACK_HANDLER = "bridge_connackhandler";
    /**
     * The two TLS names are plain "ssl" and "handler", without the bridge_ prefix the other names
     * use.
     */
    public static final String BRIDGE_SSL_HANDLER = "ssl";
    public static final String BRIDGE_SSL_HANDSHAKE_HANDLER = "handler";


}
