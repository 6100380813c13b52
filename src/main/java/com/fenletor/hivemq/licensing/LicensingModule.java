package com.fenletor.hivemq.licensing;

import com.fenletor.hivemq.exceptions.license.InvalidLicenseException;
import com.fenletor.hivemq.exceptions.license.LicenseFileCorruptException;
import com.fenletor.hivemq.jobs.StartLicenseInformationVerifier;
import com.fenletor.hivemq.licensing.crypto.LicenseSignatureVerifier;
import com.fenletor.hivemq.licensing.crypto.SignatureVerifier;
import com.fenletor.hivemq.licensing.factory.LicenseInformationFactory;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.inject.AbstractModule;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the license of a standalone broker from the license folder while the injector is built, so
 * an invalid license file stops the start with an {@link InvalidLicenseException}.
 * <p>
 * A license file has three parts: the license type (CLASSIC or PAYG) on the first line, the Base64
 * signature of the rest on the second line, then the license properties. Without any file the
 * broker runs as {@link LicenseType#NONE} with the default {@link LicenseLimitations}.
 */
public class LicensingModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(LicensingModule.class);

    private final File licenseFolder;
    private final SignatureVerifier signatureVerifier = new LicenseSignatureVerifier();
    private final LicenseInformationFactory licenseInformationFactory = new LicenseInformationFactory();

    public LicensingModule() {
        this(PathUtils.getHiveMQLicenseFolder());
    }

    @VisibleForTesting
    LicensingModule(final File licenseFolder) {
        this.licenseFolder = licenseFolder;
    }

    @Override
    protected void configure() {
        bind(LicenseInformation.class).toInstance(readLicenseInformation());
        bind(StartLicenseInformationVerifier.class).asEagerSingleton();
    }

    /**
     * Every file in the folder must be a valid license; the first by name is used.
     */
    @VisibleForTesting
    LicenseInformation readLicenseInformation() {
        final File[] files = licenseFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return file.isFile() && !file.isHidden();
            }
        });
        if (files == null || files.length == 0) {
            final LicenseInformation none = new LicenseInformation.BUILDER().build();
            log.warn("No license file found in {}. HiveMQ runs without a license, limited to {} concurrent connections",
                    licenseFolder.getAbsolutePath(), none.getLicenseLimitations().getTotalConnections());
            return none;
        }
        Arrays.sort(files);
        LicenseInformation licenseInformation = null;
        for (final File file : files) {
            final LicenseInformation read = readLicenseFile(file);
            if (licenseInformation == null) {
                licenseInformation = read;
            }
        }
        log.info("Using {} license {} for {}, valid until {}", licenseInformation.getLicenseType(), licenseInformation.getId(),
                licenseInformation.getLicenseeCompany(), licenseInformation.getValidityEnd());
        return licenseInformation;
    }

    private LicenseInformation readLicenseFile(final File file) {
        try {
            final String[] parts = new String(Files.readAllBytes(file.toPath()), Charsets.UTF_8).split("\r?\n", 3);
            if (parts.length < 3) {
                throw new LicenseFileCorruptException("wrong format");
            }
            final LicenseType type = LicenseType.valueOf(parts[0].trim());
            final byte[] signature = BaseEncoding.base64().decode(parts[1].trim());
            if (!signatureVerifier.verify(parts[2].getBytes(Charsets.UTF_8), signature, type)) {
                throw new InvalidLicenseException("The license file " + file.getName() + " has no valid signature");
            }
            final Properties properties = new Properties();
            properties.load(new StringReader(parts[2]));
            return licenseInformationFactory.create(new LicenseContent(properties, type));
        } catch (final IOException | IllegalArgumentException | LicenseFileCorruptException e) {
            throw new InvalidLicenseException("The license file " + file.getName() + " could not be read (" + e.getMessage() + ")");
        }
    }
}
