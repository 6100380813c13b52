package com.fenletor.hivemq.exceptions.logger;

import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Singleton;

/**
 * Logs coded errors: {@code pa().logError(code).andLog().contactTechnicalSupportError()}. logError
 * logs the code at once; the returned chain adds further lines in call order.
 */
@Singleton
public class ErrorCodeLogger {

    private static final Logger log = LoggerFactory.getLogger(ErrorCodeLogger.class);

    private final PALogger paLogger = new PALogger();
    private final Chain chain = new Chain();

    public PALogger pa() {
        return paLogger;
    }

    public class PALogger {

        /**
         * @param params values for the {} placeholders of the code's message
         */
        public Chain logError(final PACode code, final Object... params) {
            log.error(code.name() + ": " + code.getMessage(), params);
            return chain;
        }
    }

    public static class Chain {

        /**
         * Only joins the calls of a chain.
         */
        public Chain andLog() {
            return this;
        }

        public Chain contactTechnicalSupportError() {
            log.error("Please contact technical support.");
            return this;
        }

        public Chain exceptionInDebug(final Throwable throwable) {
            log.debug("Original exception:", throwable);
            return this;
        }
    }
}
