/*
 * Listener hook taking an UNSUBACK packet object plus the client's ClientData; it returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.UNSUBACK;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnUnsubackSend extends Callback {

    void onUnsubackSend(UNSUBACK unsuback, ClientData clientData);
}
