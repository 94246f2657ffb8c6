/*
 * Binds a stub call history service and a real TaskExecutorServiceImpl to
 * AsteriskCdrCallHistoryDriver, then calls startup with proxied OSGi contexts. The stub counts
 * down a latch when it is asked for the last record of source "cdr", and the test waits up to five
 * seconds for that. Shutdown runs in a finally block, so the driver is stopped whether or not the
 * wait succeeds.
 */
package com.evleren.panel.server.core.asterisk.callhistory;

import static org.junit.Assert.assertTrue;

import com.evleren.panel.framework.TaskExecutorServiceImpl;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The driver activated as its component is, with the framework's task executor: its Worker runs
 * and asks the call history service for the last "cdr" record.
 */
public class AsteriskCdrCallHistoryDriverTest {
    @Test
    public void startupSchedulesTheWorker() throws Exception {
        // A count of one means the first matching lookup releases the await; later lookups change
        // nothing.
        CountDownLatch asked = new CountDownLatch(1);
        CallHistoryService history = (CallHistoryService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CallHistoryService.class }, (proxy, method, args) -> {
                    // args[0] is the source name; every call returns null, so the driver sees no
                    // earlier record whatever it asks.
                    if (method.getName().equals("getLastBySource") && "cdr".equals(args[0])) {
                        asked.countDown();
                    }
                    return null;
                });
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> "core1");
        AsteriskCdrCallHistoryDriver driver = new AsteriskCdrCallHistoryDriver();
        driver.bindCallHistoryService(history);
        // A real executor runs the worker on its own thread, and the latch is what joins the test
        // thread to it.
        driver.bindTaskExecutorService(new TaskExecutorServiceImpl());
        driver.startup((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext));
        try {
            // await returns false when five seconds pass without a countdown, which fails the
            // assertion.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally ends the driver's scheduled work even when the assertion fails.
            driver.shutdown();
        }
    }
}
