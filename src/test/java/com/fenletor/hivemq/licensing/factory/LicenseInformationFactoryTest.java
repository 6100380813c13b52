/*
 * Hands the license information factory property sets that are complete except for one fault, and
 * checks that each set is rejected as corrupt with a matching message. common() supplies the id,
 * creation date and validity keys, so any failure comes from the license type or from
 * type-specific keys that are left out.
 */
package com.fenletor.hivemq.licensing.factory;

import com.fenletor.hivemq.exceptions.license.LicenseFileCorruptException;
import com.fenletor.hivemq.licensing.LicenseContent;
import com.fenletor.hivemq.licensing.LicenseType;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicenseInformationFactoryTest {

    /**
     * The factory is created once per test method, because JUnit builds a new test object for each
     * method.
     */
    private final LicenseInformationFactory factory = new LicenseInformationFactory();

    /**
     * Holds only the keys shared by both license kinds; the keys specific to a type are left out
     * on purpose.
     */
    private static Properties common() {
        final Properties properties = new Properties();
        properties.setProperty("id", "test");
        properties.setProperty("creationDate", "2020-01-01T00:00:00.000Z");
        properties.setProperty("validity.start", "2020-01-01T00:00:00.000Z");
        properties.setProperty("validity.end", "2030-01-01T00:00:00.000Z");
        properties.setProperty("validity.breakafterend", "true");
        return properties;
    }

    /**
     * Passes only if create throws LicenseFileCorruptException and its message contains the given
     * text; returning normally fails the test.
     */
    private void assertCorrupt(final Properties properties, final LicenseType type, final String message) {
        try {
            factory.create(new LicenseContent(properties, type));
            fail("expected LicenseFileCorruptException");
        } catch (final LicenseFileCorruptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void license_type_other_than_classic_or_payg_is_corrupt() {
        // NONE is a valid enum value, but it is no kind that the factory builds.
        assertCorrupt(common(), LicenseType.NONE, "Unknown license type");
    }

    @Test
    public void missing_required_value_is_corrupt() {
        // CLASSIC requires sitelicense and the limitations; PAYG requires maxconnectionsonstartup.
        assertCorrupt(common(), LicenseType.CLASSIC, "does not contain all required values");
        assertCorrupt(common(), LicenseType.PAYG, "does not contain all required values");
    }
}
