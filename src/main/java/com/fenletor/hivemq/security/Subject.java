/*
 * Holds one client's security state: the ClientData that CredentialsRealm returns at login, plus a
 * per-client map of restriction values. login fills the client data, which isAuthenticated,
 * isAnonymous and isPermitted then read. logout clears both the data and the restriction map.
 */
package com.fenletor.hivemq.security;

import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.security.RestrictionType;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Map;

/**
 * A subject of authentication respectively a security context.
 *
 */
public class Subject {

    CredentialsRealm credentialsRealm;

    /**
     * The dynamical restrictions of the client. For example, this can hold the size of an inflight-window.
     */
    Map<RestrictionType, Long> restrictions;

    ClientData clientData;

    @Inject
    public Subject(CredentialsRealm credentialsRealm) {
        this.credentialsRealm = credentialsRealm;

        restrictions = Maps.newHashMap();

        clientData = null;
    }

    /**
     * Try to authenticate the subject with a given auth-token
     *
     * @param request
     * @throws com.fenletor.hivemq.spi.callback.exception.AuthenticationException
     */
    public void login(ClientToken request) throws AuthenticationException {
        // A repeated login on a subject that is already authenticated does nothing, so the realm
        // and its plugin callbacks run only once per subject until logout.
        if(clientData != null && clientData.isAuthenticated()){
            return;
        }
        // On refusal, authenticate throws and clientData keeps its earlier value; when no plugin
        // returns a result, the realm marks the token as anonymous but authenticated.
        clientData = credentialsRealm.authenticate(request);
    }

    public void logout() {
        this.restrictions = null;
        this.clientData = null;
    }

    public boolean isAuthenticated() {
        return clientData != null && clientData.isAuthenticated();
    }

    public Map<RestrictionType, Long> getRestrictions() {
        return restrictions;
    }

    public boolean isPermitted(MqttTopicPermission mqttTopicPermission) {
        return credentialsRealm.isPermitted(clientData, mqttTopicPermission);
    }

    public ClientData getClientData() {
        return clientData;
    }

    public Optional<Long> getRestrictionValue(RestrictionType requestedRestriction) {
        return Optional.fromNullable(restrictions.get(requestedRestriction));
    }

    public void setRestriction(RestrictionType restrictionType, Long value) {
        restrictions.put(restrictionType, value);
    }

    public boolean isAnonymous() {
        // True for a subject that never logged in or was logged out, and for one the realm
        // authenticated anonymously.
        return !isAuthenticated() || clientData.isAnonymous();
    }
}
