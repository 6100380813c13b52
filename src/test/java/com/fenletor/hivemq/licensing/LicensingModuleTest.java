/*
 * Builds an injector from the licensing module over a temporary folder and checks how the license
 * file in that folder decides the outcome. With no file the license type is NONE and the default
 * connection limit applies. A file that cannot be read, or one whose signature fails, makes
 * injector creation throw. assertInvalid rebuilds the injector from the current file content and
 * expects an InvalidLicenseException with the given message part as the root cause.
 */
package com.fenletor.hivemq.licensing;

import com.fenletor.hivemq.exceptions.license.InvalidLicenseException;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicensingModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void no_license_file_gives_none_with_default_limits() {
        final LicenseInformation info = Guice.createInjector(new LicensingModule(folder.getRoot())).getInstance(LicenseInformation.class);

        assertEquals(LicenseType.NONE, info.getLicenseType());
        assertEquals(LicenseLimitations.DEFAULT_MAX_CONNECTIONS, info.getLicenseLimitations().getTotalConnections());
    }

    @Test
    public void file_that_is_no_valid_license_stops_the_start() throws Exception {
        // The test expects the module to find this file by its name in the folder root.
        final File license = folder.newFile("license.lic");

        Files.write(license.toPath(), "not a license".getBytes(Charsets.UTF_8));
        // Plain text without the license layout fails at the reading step.
        assertInvalid("could not be read");

        // Well-formed, but the signature cannot be verified.
        Files.write(license.toPath(), "CLASSIC\nAAAA\nid=x\n".getBytes(Charsets.UTF_8));
        assertInvalid("has no valid signature");
    }

    /**
     * Passes only if creation throws; an injector that is built without error reaches fail.
     */
    private void assertInvalid(final String message) {
        try {
            Guice.createInjector(new LicensingModule(folder.getRoot()));
            fail("expected the injector to fail");
        } catch (final CreationException e) {
            // Bootstrap's uncaught-exception handler stops the broker on this root cause.
            final Throwable root = Throwables.getRootCause(e);
            // Guice wraps what a provider throws, so the root cause is checked instead of the
            // CreationException itself.
            assertTrue(root.toString(), root instanceof InvalidLicenseException);
            assertTrue(root.getMessage(), root.getMessage().contains(message));
        }
    }
}
