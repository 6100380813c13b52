/*
 * Splits login outcomes into two methods: success gets only ClientData, while failure also gets
 * the AuthenticationException, whose getReturnCode tells why the login was refused.
 */
package com.fenletor.hivemq.spi.callback.security;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.security.ClientData;

/**
 * Called after a login succeeded or failed.
 */
public interface AfterLoginCallback extends Callback {

    void afterSuccessfulLogin(ClientData clientData);

    void afterFailedLogin(AuthenticationException exception, ClientData clientData);
}
