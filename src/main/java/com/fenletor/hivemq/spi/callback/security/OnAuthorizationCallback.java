package com.fenletor.hivemq.spi.callback.security;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import java.util.List;

/**
 * Returns the topic permissions a client has. A request is allowed if any permission implies it.
 */
public interface OnAuthorizationCallback extends Callback {

    List<MqttTopicPermission> getPermissionsForClient(ClientData clientData);
}
