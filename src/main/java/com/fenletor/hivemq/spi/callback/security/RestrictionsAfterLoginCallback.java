package com.fenletor.hivemq.spi.callback.security;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.security.Restriction;
import java.util.Set;

/**
 * Returns the restrictions that apply to a client after login.
 */
public interface RestrictionsAfterLoginCallback extends Callback {

    Set<Restriction> getRestrictions(ClientData clientData);
}
