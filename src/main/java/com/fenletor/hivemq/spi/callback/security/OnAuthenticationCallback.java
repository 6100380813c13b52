/*
 * Declares a credential check that answers with a boolean for the given ClientCredentialsData, or
 * throws an AuthenticationException carrying a ReturnCode instead.
 */
package com.fenletor.hivemq.spi.callback.security;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.security.ClientCredentialsData;

/**
 * Checks the credentials of a connecting client.
 */
public interface OnAuthenticationCallback extends Callback {

    boolean checkCredentials(ClientCredentialsData clientData) throws AuthenticationException;
}
