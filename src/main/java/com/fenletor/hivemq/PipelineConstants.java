package com.fenletor.hivemq;

/**
 * This class is used to have access to the names of all pipeline handlers. New elements in the pipeline
 * should also add a constant to this class.
 */
public interface PipelineConstants {

    /**
     * SSL related
     */

    String FORBIDDEN_SSL_DETECTOR = "forbidden_ssl_detector";

    /**
     * Each value names one handler inside a Netty pipeline. Names must be unique within one
     * pipeline, and Netty throws IllegalArgumentException when a second handler is added under a
     * name already present.
     */
    String PRE_SSL_HANDLER = "pre_ssl";

    String SSL_HANDLER = "ssl";

    String SSL_AUTHENTICATION_HANDLER = "ssl_auth_handler";


    /**
     * ChannelHandler Constants
     */

    String CONNECTION_LIMITER = "connection_limiter";

    String TRAFFIC_SHAPER = "traffic_shaper";

    String CHANNEL_TRAFFIC_SHAPER = "channel_traffic_shaper";

    String INCOMING_BYTE_COUNTER = "incoming_byte_counter";

    String OUTGOING_BYTE_COUNTER = "outgoing_byte_counter";

    String INCOMING_MESSAGE_COUNTER = "incoming_message_counter";

    String OUTGOING_MESSAGE_COUNTER = "outgoing_message_counter";

    String INCOMING_PUBLISH_COUNTER = "incoming_publish_counter";

    String OUTGOING_PUBLISH_COUNTER = "outgoing_publish_counter";

    String LWT_Handler = "lwt_handler";

    /**
     * Simple MQTT Handler
     */

    String MESSAGE_DECODER = "message_decoder";

    String MESSAGE_ENCODER = "message_encoder";

    String PUBLISH_HANDLER = "publish_handler";

    String PINGREQ_HANDLER = "pingreq_handler";

    String SUBSCRIBE_HANDLER = "subscribe_handler";

    String CONNECT_HANDLER = "connect_handler";

    String DISCONNECT_MESSAGE_HANDLER = "disconnect_message_handler";

    String UNSUBSCRIBE_HANDLER = "unsubscribe_handler";

    String CHANNEL_DISCONNECT_HANDLER = "channel_disconnect_handler";

    String CHANNEL_OPEN_HANDLER = "channel_open_handler";

    String EXCEPTION_HANDLER = "exception_handler";

    String THROTTLING_HANDLER = "throttling_handler";

    /**
     * Added by the ConnectMessageHandler when the client asks for a keep-alive.
     */
    String KEEP_ALIVE_HANDLER = "keep_alive_handler";

    /**
     * Netty matches handler names as exact strings, so keep each value as it stands, including the
     * camel case here and the hyphen in "in-flight_handler". A changed value only stays consistent
     * where every use goes through the constant.
     */
    String THREAD_POOL_EXECUTOR = "threadPoolExecutor";

    //Licensing Handler Constants

    String LICENSING_CONNECTION_LIMITER = "licensing_connection_limiter";

    String PAYG_CONNECTION_LIMITER = "payg_connection_limiter";

    //Callback Handler Constants
    String CALLBACK_HANDLER = "callback_handler";

    //Message Barrier Constants
    String MESSAGE_BARRIER = "messageBarrier";

    //In Flight Message Handler Constants
    String IN_FLIGHT_HANDLER = "in-flight_handler";

    //QOS Handler Constant
    String QOS_SENDER_HANDLER = "qos_sender";

    String QOS_RECEIVER_HANDLER = "qos_receiver";

    //MQTT Connection Counter Handler

    String MQTT_CONNECTION_COUNTER = "mqtt_connection_counter";

    //Websocket Constants
    String WEBSOCKET_INITIALIZER_HANDLER = "websocket_initializer_handler";

    String HTTP_REQUEST_DECODER = "http_request_decoder";

    String HTTP_CHUNK_AGGREGATOR = "http_chunk_aggregator";

    String HTTP_RESPONSE_ENCODER = "http_response_encoder";

    String WEBSOCKET_PROTOCOL_HANDLER = "websocket_protocol_handler";

    String BINARY_WEBSOCKET_EXTRACTOR_HANDLER = "binary_websocket_extractor_handler";

    String WEBSOCKET_MQTT_ENCODER = "websocket_mqtt_encoder";

}
