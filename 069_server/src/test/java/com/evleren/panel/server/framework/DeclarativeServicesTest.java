package com.evleren.panel.server.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the framework part's bundles as a servlet's framework runs them: Equinox with the Declarative
 * Services runtime, the bundles installed from their built folders, their components wired by it.
 */
public class DeclarativeServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Framework framework;

    @After
    public void stop() throws Exception {
        if (framework != null) {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /** The location of the test class path entry whose path contains the given part of a name. */
    private static String location(String name) {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains(name)) {
                return "reference:" + new File(entry).toURI();
            }
        }
        throw new IllegalStateException("not on the class path: " + name);
    }

    @Test
    public void theFrameworkPartsTaskExecutorIsRegisteredByItsComponent() throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("org.osgi.framework.storage", folder.getRoot().getAbsolutePath());
        properties.put("org.osgi.framework.system.packages.extra", "org.slf4j;version=1.7.36");
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
        framework.start();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (String name : new String[] { "org.osgi.util.function-", "org.osgi.util.promise-", "org.osgi.service.component-",
                "org.apache.felix.scr-", "051_lib", "037_manager", "036_framework" }) {
            bundles.add(context.installBundle(location(name)));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        // Looked up as the part's own bundle sees the service: the test's class path holds another copy
        // of its interface.
        ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(bundles.get(bundles.size() - 1).getBundleContext(),
                "com.evleren.panel.lib.util.execute.TaskExecutorService", null);
        tracker.open();
        Object executor = tracker.waitForService(10000);

        assertNotNull(executor);
        assertEquals("com.evleren.panel.framework.TaskExecutorServiceImpl", executor.getClass().getName());
        assertEquals("com.evleren.panel.framework", tracker.getServiceReference().getBundle().getSymbolicName());
    }
}
