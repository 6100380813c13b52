/*
 * Listener hook receiving a PUBCOMP packet object and the ClientData of the client involved; it
 * returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnPubcompReceived extends Callback {

    void onPubcompReceived(PUBCOMP pubcomp, ClientData clientData);
}
