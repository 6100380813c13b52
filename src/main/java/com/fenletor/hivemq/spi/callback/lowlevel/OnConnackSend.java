/*
 * Listener hook receiving a CONNACK, with its return code and session flag, plus the client's
 * ClientData.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnConnackSend extends Callback {

    void onConnackSend(CONNACK connack, ClientData clientData);
}
