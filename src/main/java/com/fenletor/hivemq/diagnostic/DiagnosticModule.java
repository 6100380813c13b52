package com.fenletor.hivemq.diagnostic;

import com.google.inject.AbstractModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostic mode, switched on with the system property {@code diagnosticMode=true}: the
 * diagnostic data is written to {@value DiagnosticMode#FILE_NAME} in the home folder at start.
 */
public class DiagnosticModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticModule.class);

    public static final String DIAGNOSTIC_MODE_PROPERTY = "diagnosticMode";

    @Override
    protected void configure() {
        if (Boolean.getBoolean(DIAGNOSTIC_MODE_PROPERTY)) {
            log.info("Starting in diagnostic mode");
            bind(DiagnosticMode.class).asEagerSingleton();
        }
    }
}
