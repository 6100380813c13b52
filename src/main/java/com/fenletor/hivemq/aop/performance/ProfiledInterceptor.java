/*
 * Times each intercepted call with speed4j and logs the elapsed time, tagged with the method name,
 * through an SLF4J logger named after the intercepted class.
 */
package com.fenletor.hivemq.aop.performance;

import com.ecyrd.speed4j.StopWatch;
import com.ecyrd.speed4j.StopWatchFactory;
import com.ecyrd.speed4j.log.Slf4jLog;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ProfiledInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        Slf4jLog log = new Slf4jLog();
        // The intercepted instance is a generated subclass; log under the original class name
        log.setSlf4jLogname(methodInvocation.getThis().getClass().getSuperclass().getName());
        StopWatchFactory stopWatchFactory = StopWatchFactory.getInstance(log);

        StopWatch performanceClazzStopWatch = stopWatchFactory.getStopWatch();
        performanceClazzStopWatch.start();
        // If proceed throws, stop is never reached, so nothing is logged for that call and the
        // exception propagates unchanged.
        Object proceed = methodInvocation.proceed();

        performanceClazzStopWatch.stop(methodInvocation.getMethod().getName());

        return proceed;
    }
}
