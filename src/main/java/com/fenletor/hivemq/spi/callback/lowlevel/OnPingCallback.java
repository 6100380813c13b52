/*
 * Listener hook whose single method receives only the client's ClientData, with no packet object.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnPingCallback extends Callback {

    void onPingReceived(ClientData clientData);
}
