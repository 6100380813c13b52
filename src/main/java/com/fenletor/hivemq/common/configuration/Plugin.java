/*
 * Holds two plugin switches read by Governator: whether every authenticating plugin must accept a
 * client, and whether the low-level callbacks for each MQTT message are enabled. The class
 * declares no constructor, so Java supplies a public no-argument one, unlike the package-private
 * constructors of Bridge or Global.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;

public class Plugin {

    /**
     * With false, one plugin accepting the client is enough; with true and, say, three plugins, a
     * single refusal rejects the client.
     */
    @Configuration(value = "plugin.allPluginsNeedToReturnTrueToAuthenticate", documentation = "If more than one Plugin, which implements the " +
    		"OnAuthenticationCallback, through this property it can be decided if just one plugin or all present " +
    		"plugins need to successfully authenticate the connecting client. If it is set to false one plugin can " +
    		"authenticate a client, if set to true all plugins need to give the authentication.")
    private boolean allPluginsNeedToReturnTrueToAuthenticate = false;

    /**
     * Off by default, because enabling it adds a callback for every individual MQTT control
     * message, such as PUBREC and PUBREL.
     */
    @Configuration(value = "plugin.LowLevelCallbacksEnabled", documentation = "Low level callbacks are callbacks which include all " +
    		"existing MQTT command messages, like PubRec, PubRel, etc. If your plugin needs to react to each individual " +
    		"MQTT command message, set this to true and all callbacks are available. " +
    		"In most cases the low level callbacks are not needed, only activate them if you really use them, otherwise this is " +
    		"influencing the performance.")
    private boolean areLowLevelCallbacksEnabled = false;

    public boolean needAllPluginsToReturnTrueToAuthenticate() {
        return allPluginsNeedToReturnTrueToAuthenticate;
    }

    public boolean areLowLevelCallbacksEnabled() {
        return areLowLevelCallbacksEnabled;
    }
}
