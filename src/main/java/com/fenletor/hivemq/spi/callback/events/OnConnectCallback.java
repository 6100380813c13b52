package com.fenletor.hivemq.spi.callback.events;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.exception.RefusedConnectionException;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called when a client sends a CONNECT. Throwing refuses the connection.
 */
public interface OnConnectCallback extends Callback {

    void onConnect(CONNECT connect, ClientData clientData) throws RefusedConnectionException;
}
