package com.evleren.panel.server.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Runs parts' bundles as a servlet's framework runs them: Equinox with the Declarative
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

    /** The test class path entry whose path contains the given part of a name. */
    private static File entry(String name) {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains(name)) {
                return new File(entry);
            }
        }
        throw new IllegalStateException("not on the class path: " + name);
    }

    /**
     * Starts Equinox with the Declarative Services runtime and the given parts as bundles. What they
     * import from outside the project (slf4j, Vaadin ...) the framework takes from the test's class
     * path, as a servlet's framework takes the server's shared packages.
     */
    private List<Bundle> start(String... parts) throws Exception {
        StringBuilder extra = new StringBuilder("org.slf4j;version=1.7.36");
        for (String part : parts) {
            File file = entry(part);
            Manifest manifest;
            if (file.isDirectory()) {
                InputStream in = new FileInputStream(new File(file, "META-INF/MANIFEST.MF"));
                manifest = new Manifest(in);
                in.close();
            } else {
                JarFile jar = new JarFile(file);
                manifest = jar.getManifest();
                jar.close();
            }
            String imports = manifest.getMainAttributes().getValue("Import-Package");
            // Package names are the clauses' first words; commas inside quoted versions don't split.
            for (String clause : (imports == null ? "" : imports).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                String pkg = clause.split(";")[0].trim();
                if (!pkg.isEmpty() && !pkg.startsWith("com.evleren.panel.") && !pkg.startsWith("org.osgi.") && !pkg.startsWith("javax.")
                        && !pkg.equals("org.slf4j")) {
                    extra.append(',').append(pkg);
                }
            }
        }
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("org.osgi.framework.storage", folder.getRoot().getAbsolutePath());
        properties.put("org.osgi.framework.system.packages.extra", extra.toString());
        properties.put("com.evleren.panel.config.path", folder.newFolder("config").getAbsolutePath());
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
        framework.start();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (String name : new String[] { "org.osgi.util.function-", "org.osgi.util.promise-", "org.osgi.service.component-",
                "org.apache.felix.scr-" }) {
            bundles.add(context.installBundle("reference:" + entry(name).toURI()));
        }
        for (String part : parts) {
            bundles.add(context.installBundle("reference:" + entry(part).toURI()));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return bundles;
    }

    /** The service under the given interface, looked up as the given bundle sees it. */
    private static ServiceTracker<Object, Object> track(Bundle bundle, String service) throws Exception {
        // The test's class path holds another copy of the interface, so the bundle's own view is used.
        ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(bundle.getBundleContext(), service, null);
        tracker.open();
        tracker.waitForService(10000);
        return tracker;
    }

    @Test
    public void theFrameworkPartsTaskExecutorIsRegisteredByItsComponent() throws Exception {
        List<Bundle> bundles = start("051_lib", "037_manager", "036_framework");
        ServiceTracker<Object, Object> tracker = track(bundles.get(bundles.size() - 1), "com.evleren.panel.lib.util.execute.TaskExecutorService");

        assertNotNull(tracker.getService());
        assertEquals("com.evleren.panel.framework.TaskExecutorServiceImpl", tracker.getService().getClass().getName());
        assertEquals("com.evleren.panel.framework", tracker.getServiceReference().getBundle().getSymbolicName());
    }

    @Test
    public void theLanguageRegistryCollectsTheLanguagePartsItIsWiredTo() throws Exception {
        List<Bundle> bundles = start("051_lib", "052_i18n", "095_i18n", "015_enus", "016_itit");
        Object registry = track(bundles.get(6), "com.evleren.panel.lib.i18n.service.LanguageRegistry").getService();

        Method get = registry.getClass().getMethod("get", String.class, String.class, String.class);
        assertEquals("Salva", get.invoke(registry, "it", "it", "com.evleren.panel.admin.permissions.save"));
        assertNotNull(get.invoke(registry, "en", "us", "com.evleren.panel.admin.permissions.save"));
        assertSame(registry, track(bundles.get(6), "com.evleren.panel.lib.i18n.ILanguageRegistryService").getService());
    }

    @Test
    public void theRuntimeReadsEveryPartsComponents() throws Exception {
        // Every part on the class path but those whose components pass the integrity check (it stops
        // the program, as it must), start the broker or open the database, so that no component
        // that the test can't satisfy gets activated.
        List<String> parts = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Matcher part = Pattern.compile("[/\\\\](0\\d\\d_[a-z0-9]+)[/\\\\]").matcher(entry);
            if (part.find() && !Arrays.asList("007_communication", "018_agent", "022_broker", "035_client", "069_server", "071_core", "081_database").contains(part.group(1))) {
                parts.add(part.group(1) + File.separator);
            }
        }
        List<Bundle> bundles = start(parts.toArray(new String[parts.size()]));
        int descriptors = 0;
        for (Bundle bundle : bundles) {
            Enumeration<URL> entries = bundle.findEntries("OSGI-INF", "*.xml", false);
            descriptors += entries == null ? 0 : Collections.list(entries).size();
        }
        BundleContext context = bundles.get(3).getBundleContext();
        Object runtime = context.getService(context.getServiceReference("org.osgi.service.component.runtime.ServiceComponentRuntime"));
        Collection<?> described = (Collection<?>) runtime.getClass().getMethod("getComponentDescriptionDTOs", Bundle[].class)
                .invoke(runtime, (Object) new Bundle[0]);

        assertTrue(descriptors > 100);
        assertEquals(descriptors, described.size());
    }
}
