/*
 * Listener hook taking a SUBACK packet object plus the client's ClientData; it returns nothing.
 */
package com.fenletor.hivemq.spi.callback.lowlevel;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.message.SUBACK;
import com.fenletor.hivemq.spi.security.ClientData;

public interface OnSubackSend extends Callback {

    void onSubackSend(SUBACK suback, ClientData clientData);
}
