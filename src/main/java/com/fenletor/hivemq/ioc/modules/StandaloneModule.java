package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.jobs.StartMeasureResourceConsumption;
import com.fenletor.hivemq.metrics.RegisterMetrics;
import com.google.inject.AbstractModule;

/**
 * What only the standalone broker starts: the JVM-wide JMX/Graphite metrics and the logging of the
 * process's resource consumption. An embedded broker leaves both to the application holding it.
 */
public class StandaloneModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(RegisterMetrics.class).asEagerSingleton();
        bind(StartMeasureResourceConsumption.class).asEagerSingleton();
    }
}
