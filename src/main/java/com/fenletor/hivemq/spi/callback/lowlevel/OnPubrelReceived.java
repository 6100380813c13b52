/*
 * Listener hook receiving a PUBREL packet object and the ClientData of the client involved; it
 * returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnPubrelReceived extends Callback {

    void onPubrelReceived(PUBREL pubrel, ClientData clientData);
}
