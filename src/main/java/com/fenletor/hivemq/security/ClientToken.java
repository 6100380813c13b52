/*
 * Carries a connecting client's id, username, password, certificate and bridge flag, all fixed at
 * construction, plus two flags that can change afterwards: authenticated and anonymous. Both flags
 * start as false and change only through their setters, so a token counts as unauthenticated until
 * a caller marks it.
 */
package com.fenletor.hivemq.security;

import com.fenletor.hivemq.spi.security.ClientCredentialsData;

import java.security.cert.Certificate;

/**
 * The credentials a client connected with. It is handed to the authentication callbacks and, once the
 * CredentialsRealm has marked it authenticated, serves as the client's ClientData.
 */
public class ClientToken implements ClientCredentialsData {

    private final String clientId;
    private final String username;
    private final String password;
    private final Certificate certificate;
    private final boolean bridge;
    private boolean authenticated;
    private boolean anonymous;

    /**
     * No argument is checked, so a null username, password or certificate is kept as given.
     */
    public ClientToken(final String clientId, final String username, final String password,
                       final Certificate certificate, final boolean bridge) {
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.certificate = certificate;
        this.bridge = bridge;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean isBridge() {
        return bridge;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(final boolean authenticated) {
        this.authenticated = authenticated;
    }

    @Override
    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * Independent of the authenticated flag; the two can be set in any combination.
     */
    public void setAnonymous(final boolean anonymous) {
        this.anonymous = anonymous;
    }
}
