/*
 * Listener hook receiving a PUBREC packet object and the ClientData of the client involved; it
 * returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnPubrecReceived extends Callback {

    void onPubrecReceived(PUBREC pubrec, ClientData clientData);
}
