package com.fenletor.hivemq.embedded;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseLimitations;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.spi.HiveMQPluginModule;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import org.joda.time.DateTime;

/**
 * Configures any business logic which is exclusive for an embedded broker. <br />
 * Provides statically a {@link com.fenletor.hivemq.licensing.LicenseInformation} with a limit of 50 connections.
 */
class EmbeddedModule extends AbstractModule {

	@Override
	protected void configure() {
		// Declares the plugin set even when no plugins are loaded, so Set<HiveMQPluginModule> can
		// always be injected, possibly empty.
		Multibinder.newSetBinder(binder(), HiveMQPluginModule.class);
	}

	@Provides
	public LicenseInformation provideLicenseInformation() {
		// Fixed embedded license: at most 50 total connections, CLASSIC type.
		final LicenseLimitations licenseLimitations = LicenseLimitations.BUILDER.withTotalConnections(50L).build();
		// Unscoped provider, so the window is recomputed on every injection. It always spans from
		// one year before now to one year after now.
		return LicenseInformation.BUILDER.withLicenseLimitations(licenseLimitations).withValidityEnd(new DateTime().plusYears(1)).withValidityStart(new DateTime().minusYears(1)).withLicenseType(LicenseType.CLASSIC).build();
	}
}
