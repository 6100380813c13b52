/*
 * Writes the text from DiagnosticData to diagnostics.txt in the home folder, in UTF-8, as soon as
 * the constructor runs, replacing any existing file. An I/O failure is logged and not thrown, so
 * startup goes on without the file. DiagnosticModule binds this class as an eager singleton, and
 * creating that singleton is what writes the file.
 */
package com.fenletor.hivemq.diagnostic;

import com.fenletor.hivemq.diagnostic.data.DiagnosticData;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the diagnostic data to a file in the home folder.
 */
public class DiagnosticMode {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticMode.class);

    static final String FILE_NAME = "diagnostics.txt";

    @Inject
    DiagnosticMode(final DiagnosticData diagnosticData) {
        final File file = new File(PathUtils.getHiveMQHomeFolder(), FILE_NAME);
        try {
            Files.write(diagnosticData.get(), file, Charsets.UTF_8);
            log.info("Diagnostic data written to {}", file.getAbsolutePath());
        } catch (final IOException e) {
            log.error("Could not write the diagnostic data to {}", file.getAbsolutePath(), e);
        }
    }
}
