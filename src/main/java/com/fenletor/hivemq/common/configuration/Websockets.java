/*
 * Holds the settings for the plain and secure websocket listeners. Governator's @Configuration
 * binds each field to its property key, and the initializer is the default. The two listeners have
 * separate enable flags, addresses and ports. The getters only return the bound values.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class Websockets {

    /**
     * Package-private, so only this package creates the instance that the configuration is bound
     * into.
     */
    Websockets() {
    }

    @Configuration(value="websockets.enabled", documentation = "This property enables websocket support for HiveMQ", ignoreTypeMismatch = true)
    private boolean enabled = false;

    @Configuration(value="websockets.ipAddress",
            documentation = "The IP address on which websockets will be bound")
    private String websocketIpAddress = "0.0.0.0";

    /**
     * 1 to 65535 is the TCP port range with 0 excluded.
     */
    @Configuration(value = "websockets.port", documentation = "The port used for websockets. Defaults to 8000", ignoreTypeMismatch = true)
    @Min(1)
    @Max(65535)
    private int websocketsPort = 8000;

    @Configuration(value="websockets.subProtocol", documentation = "The subprotocol used for websockets. When using Paho.js this should be mqttv3.1")
    private String subProtocol = "mqttv3.1";

    @Configuration(value="websockets.path", documentation = "The path of the websocket")
    private String websocketPath = "/mqtt";

    @Configuration(value="websockets.allowExtensions", documentation = "Defines if websocket extensions are allowed.", ignoreTypeMismatch = true)
    private boolean allowExtensions = false;

    /**
     * The default 64*1024 evaluates to 65536.
     */
    @Configuration(value="websockets.maxHttpChunkContentLength", documentation = "The maximum content length of a chunked HTTP request", ignoreTypeMismatch = true)
    private int maxHttpChunkContentLength = 64*1024;

    /**
     * This flag is separate from enabled, so the secure and plain listeners can each be switched
     * on alone.
     */
    @Configuration(value = "websockets.secure.enabled", documentation = "When set to true, enables secure websockets for HiveMQ", ignoreTypeMismatch = true)
    private boolean secureWebsocketsEnabled = false;

    @Configuration(value = "websockets.secure.ipAddress", documentation = "The IP address on which secure websockets will be bound")
    private String secureWebsocketIpAddress = "0.0.0.0";

    @Configuration(value = "websockets.secure.port", documentation = "The port for the secure websockets")
    private int secureWebsocketsPort = 8001;


    public int getWebsocketsPort() {
        return websocketsPort;
    }

    public String getSubProtocol() {
        return subProtocol;
    }

    public String getWebsocketPath() {
        return websocketPath;
    }

    public boolean isAllowExtensions() {
        return allowExtensions;
    }

    public int getMaxHttpChunkContentLength() {
        return maxHttpChunkContentLength;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSecureWebsocketsEnabled() {
        return secureWebsocketsEnabled;
    }

    public int getSecureWebsocketsPort() {
        return secureWebsocketsPort;
    }

    public String getWebsocketIpAddress() {
        return websocketIpAddress;
    }

    public String getSecureWebsocketIpAddress() {
        return secureWebsocketIpAddress;
    }
}
