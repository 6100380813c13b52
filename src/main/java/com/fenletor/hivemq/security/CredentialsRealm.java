package com.fenletor.hivemq.security;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.common.configuration.Plugin;
import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.message.ReturnCode;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of authentication and authorization. Delegates callbacks to the callback executor and apply the returned
 * results with certain matching rules.
 *
 *
 */
public class CredentialsRealm {

    private static final Logger log = LoggerFactory.getLogger(CredentialsRealm.class);

    final CallbackExecutor callbackExecutor;
    final boolean needAllPluginsToReturnTrue;

    @Inject
    public CredentialsRealm(CallbackExecutor callbackExecutor, Plugin plugin) {
        this.callbackExecutor = callbackExecutor;
        this.needAllPluginsToReturnTrue = plugin.needAllPluginsToReturnTrueToAuthenticate();
    }

    /**
     * Every plugin answer goes through the configured strategy. No answers at all means the client
     * is let in as anonymous. The same token instance is updated and returned, and a refusal
     * throws with REFUSED_NOT_AUTHORIZED.
     */
    public ClientData authenticate(ClientToken request) throws AuthenticationException {
        ListenableFuture<List<Boolean>> authenticationResultsFuture = callbackExecutor.onAuthenticationRequest(request);

        List<Boolean> authenticationResults = getAuthenticationResults(authenticationResultsFuture);

        // An empty result list admits the client as authenticated and anonymous instead of
        // refusing it.
        if(authenticationResults.isEmpty()) {
            authenticateAsAnonymous(request);
            return request;
        }

        boolean isAuthenticated = applyStrategy(authenticationResults);
        if (isAuthenticated) {
            request.setAuthenticated(true);
            request.setAnonymous(false);
            return request;
        }

        throw new AuthenticationException(ReturnCode.REFUSED_NOT_AUTHORIZED);
    }

    private void authenticateAsAnonymous(ClientToken request) {
        request.setAnonymous(true);
        request.setAuthenticated(true);
    }

    @VisibleForTesting
    List<Boolean> getAuthenticationResults(ListenableFuture<List<Boolean>> listenableFuture) throws AuthenticationException {
        // Blocks until all authentication callbacks have answered. A failure inside the future is
        // rethrown as an AuthenticationException.
        return Futures.get(listenableFuture, AuthenticationException.class);

    }

    /**
     * Apply the configured credentialsRealm strategy to the results from the plugins.
     * E.g. if "sufficient" strategy is configured, then the first result with value=true will just return true;
     *
     * @param resultsFromPlugins
     * @return
     */
    @VisibleForTesting
    boolean applyStrategy(List<Boolean> resultsFromPlugins) {
        // A null or empty list grants nothing. authenticate handles the empty case itself before
        // it gets here.
        if (resultsFromPlugins == null || resultsFromPlugins.isEmpty()) {
            return false;
        }

        // A single result decides on its own, whichever strategy is configured.
        if(resultsFromPlugins.size() == 1) {
            return resultsFromPlugins.get(0);
        }

        // The first deciding value ends the loop. For [false, true], "any" mode returns true and
        // "all" mode returns false.
        for (Boolean result : resultsFromPlugins) {
            if (needAllPluginsToReturnTrue == false && result == true) {
                return true;
            }

            if (needAllPluginsToReturnTrue == true && result == false) {
                return false;
            }

        }

        // No value decided, so every result matched the mode. That is all false in "any" mode and
        // all true in "all" mode.
        return needAllPluginsToReturnTrue;
    }

    /**
     * Check if the given permission has an matching permission in the given permission-list.
     *
     * @param requestedMqttTopicPermission
     * @param permissions
     * @return true if one permission of the list applies to the request
     */
    public boolean isPermitted(MqttTopicPermission requestedMqttTopicPermission, List<MqttTopicPermission> permissions) {
        // A null or empty permission list permits nothing.
        if (permissions == null || permissions.isEmpty()) {
            return false;
        }

        for (MqttTopicPermission permission : permissions) {
            if (permission.implies(requestedMqttTopicPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the all possible permissions from the callback and evaluate them against the requested permission
     *
     * @param clientData
     * @param requestedMqttTopicPermission
     * @return
     */
    public boolean isPermitted(ClientData clientData, MqttTopicPermission requestedMqttTopicPermission) {

        // With no authorization callback registered, every topic request is allowed.
        if (!callbackExecutor.isOnAuthorizationRequestAvailable()) {
            return true;
        }

        ListenableFuture<List<List<MqttTopicPermission>>> authorizationResultsFuture = callbackExecutor.onAuthorizationRequest(clientData);

        try {
            // Blocks until all plugins have answered. Any exception ends in the false return
            // below.
            List<List<MqttTopicPermission>> topicPermissionsFromAuthorization = authorizationResultsFuture.get();
            return evaluatePermissions(requestedMqttTopicPermission, topicPermissionsFromAuthorization);
        } catch (Exception e) {
            log.info("Exception during get permissions of plugins");
        }

        return false;

    }

    /**
     * Compare the requested permission with the replies from the plugins. According to the configuration, one or all
     * plugins must return the permission.
     *
     * @param requestedMqttTopicPermission
     * @param topicPermissionsFromEachPlugin
     * @return
     */
    private boolean evaluatePermissions(MqttTopicPermission requestedMqttTopicPermission, List<List<MqttTopicPermission>> topicPermissionsFromEachPlugin) {

        // No plugin lists means denial, unlike authentication, where no results means anonymous
        // access.
        if (topicPermissionsFromEachPlugin.isEmpty()) {
            return false;
        }

        // Each plugin's list is reduced to one boolean so the authentication strategy applies. If
        // two plugins answer and only one list implies the request, the result is true in "any"
        // mode and false in "all" mode.
        List<Boolean> permissions = new ArrayList<Boolean>();
        for (List<MqttTopicPermission> permissionsFromPlugin : topicPermissionsFromEachPlugin) {
            permissions.add(isPermitted(requestedMqttTopicPermission, permissionsFromPlugin));
        }

        return applyStrategy(permissions);

    }


}
