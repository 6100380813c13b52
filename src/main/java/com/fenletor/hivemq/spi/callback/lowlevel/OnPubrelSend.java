/*
 * Listener hook taking a PUBREL packet object plus the client's ClientData; it returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnPubrelSend extends Callback {

    void onPubrelSend(PUBREL pubrel, ClientData clientData);
}
