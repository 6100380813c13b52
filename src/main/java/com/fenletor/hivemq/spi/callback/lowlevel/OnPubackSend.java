/*
 * Listener hook taking a PUBACK packet object plus the client's ClientData; it returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnPubackSend extends Callback {

    void onPubackSend(PUBACK puback, ClientData clientData);
}
