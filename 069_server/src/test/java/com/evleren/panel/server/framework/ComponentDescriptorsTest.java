/*
 * Checks every Declarative Services descriptor on the test class path against the classes it
 * names. The test walks every `META-INF/MANIFEST.MF` the class loader can see. It expands each
 * path in a manifest's `Service-Component` header into descriptor URLs under that bundle's root,
 * and hands each one to `check`. `check` parses the XML and uses reflection to test the
 * implementation class, its activate and deactivate methods, the interfaces it provides and the
 * bind and unbind methods of its references. Faults collect in a shared list, so one run reports
 * every mismatch at once instead of stopping at the first.
 */
package com.evleren.panel.server.framework;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads every part's Declarative Services descriptors, found as the runtime finds them (the bundles'
 * Service-Component headers), and checks them against the classes: what the runtime would call must be
 * there, or the component is never created or wired.
 */
public class ComponentDescriptorsTest {

    /**
     * Filled by `check`, `load` and `lifecycle` while the test runs, then reported in one `fail`.
     * JUnit makes a new instance for each test method, so the list starts empty.
     */
    private final List<String> faults = new ArrayList<String>();

    @Test
    public void everyDescriptorNamesItsClassMethodsAndServices() throws Exception {
        // Counts the descriptors checked. A count of zero means nothing was found, and the test
        // would otherwise pass with no faults.
        int components = 0;
        // `getResources` returns the manifest of every jar and classes folder on the class path,
        // not only the first one found.
        Enumeration<URL> manifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            URL manifestUrl = manifests.nextElement();
            InputStream in = manifestUrl.openStream();
            String header = new Manifest(in).getMainAttributes().getValue("Service-Component");
            in.close();
            if (header == null) {
                // Resolving `../` against the manifest URL gives the bundle root; for example,
                // `.../classes/META-INF/MANIFEST.MF` becomes `.../classes/`. The runtime reads
                // only descriptors that the header names, so XML files in `OSGI-INF` under a
                // manifest without the header would be ignored and are reported.
                if (!entries(new URL(manifestUrl, "../"), "OSGI-INF/*.xml").isEmpty()) {
                    faults.add(manifestUrl + ": descriptors without a Service-Component header");
                }
                continue;
            }
            // The header is a comma-separated list, and each item is trimmed before it is
            // expanded, since spaces may follow the commas.
            for (String path : header.split(",")) {
                for (URL descriptor : entries(new URL(manifestUrl, "../"), path.trim())) {
                    check(descriptor);
                    components++;
                }
            }
        }
        assertTrue("no component descriptor found", components > 0);
        if (!faults.isEmpty()) {
            fail(faults.size() + " faults:\n" + String.join("\n", faults));
        }
    }

    /** The entries a header path names: the last part of the path may use a * wildcard. */
    private static List<URL> entries(URL bundleRoot, String path) throws Exception {
        List<URL> entries = new ArrayList<URL>();
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        // The dot is escaped so it matches only a literal dot. The star becomes a run of non-slash
        // characters, so a wildcard never reaches into subfolders.
        String pattern = path.substring(folder.length()).replace(".", "\\.").replace("*", "[^/]*");
        if (bundleRoot.getProtocol().equals("jar")) {
            for (JarEntry entry : Collections.list(((JarURLConnection) bundleRoot.openConnection()).getJarFile().entries())) {
                // The part after the folder must match the whole pattern. Because the pattern
                // excludes `/`, entries in nested folders are skipped.
                if (entry.getName().startsWith(folder) && entry.getName().substring(folder.length()).matches(pattern)) {
                    entries.add(new URL(bundleRoot, entry.getName()));
                }
            }
        } else {
            // `listFiles` returns null when the folder doesn't exist; the next line turns that
            // into an empty array, so such a header path gives no entries.
            File[] files = new File(new URL(bundleRoot, folder).toURI()).listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().matches(pattern)) {
                    entries.add(file.toURI().toURL());
                }
            }
        }
        return entries;
    }

    private void check(URL descriptor) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets `getElementsByTagNameNS("*", ...)` find elements by local name,
        // whatever namespace or prefix the descriptor uses.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(descriptor.openStream());
        // Keeps only the file name for fault messages; for example, `/a/OSGI-INF/x.xml` becomes
        // `x.xml`.
        String where = descriptor.getPath().replaceAll(".*/", "");
        Element implementation = (Element) document.getElementsByTagNameNS("*", "implementation").item(0);
        Class<?> type;
        try {
            // Passing `false` loads the class without running its static initializers. `Throwable`
            // is caught because a missing dependency surfaces as an Error such as
            // `NoClassDefFoundError`, not as an Exception.
            type = Class.forName(implementation.getAttribute("class"), false, getClass().getClassLoader());
        } catch (Throwable e) {
            faults.add(where + ": no class " + implementation.getAttribute("class"));
            return;
        }
        Element component = document.getDocumentElement();
        // When no `activate` attribute is set, the default name is still looked up, but its
        // absence is not a fault, because `named` is false.
        lifecycle(where, type, component.hasAttribute("activate") ? component.getAttribute("activate") : "activate",
                component.hasAttribute("activate"), false);
        // `deactivate` is passed as true here so that int and Integer parameters are also
        // accepted.
        lifecycle(where, type, component.hasAttribute("deactivate") ? component.getAttribute("deactivate") : "deactivate",
                component.hasAttribute("deactivate"), true);
        NodeList provides = document.getElementsByTagNameNS("*", "provide");
        for (int i = 0; i < provides.getLength(); i++) {
            // `load` has already recorded a fault when it returns null, so the next line only
            // checks that the implementation is a subtype of an interface that did load.
            Class<?> service = load(where, ((Element) provides.item(i)).getAttribute("interface"));
            if (service != null && !service.isAssignableFrom(type)) {
                faults.add(where + ": " + type.getName() + " is no " + service.getName());
            }
        }
        NodeList references = document.getElementsByTagNameNS("*", "reference");
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            Class<?> service = load(where, reference.getAttribute("interface"));
            // Each of `bind` and `unbind` is checked only when the reference declares that
            // attribute, and only when its interface loaded.
            for (String event : new String[] { "bind", "unbind" }) {
                if (service != null && reference.hasAttribute(event) && !hasBindMethod(type, reference.getAttribute(event), service)) {
                    faults.add(where + ": no " + event + " method " + reference.getAttribute(event) + "(" + service.getName() + ")");
                }
            }
        }
    }

    /**
     * Returns null after recording the fault, so callers skip the checks that depend on the class.
     */
    private Class<?> load(String where, String name) {
        try {
            return Class.forName(name, false, getClass().getClassLoader());
        } catch (Throwable e) {
            faults.add(where + ": no interface " + name);
            return null;
        }
    }

    /** An activate or deactivate method: the one named, or the default name when it is there at all. */
    private void lifecycle(String where, Class<?> type, String name, boolean named, boolean deactivate) {
        // A lifecycle method matches when every parameter type is in this list. Order and repeats
        // are not checked, and a method with no parameters matches because an empty list is
        // contained in any list.
        List<Class<?>> allowed = new ArrayList<Class<?>>(Arrays.<Class<?>>asList(ComponentContext.class, BundleContext.class, Map.class));
        if (deactivate) {
            allowed.addAll(Arrays.<Class<?>>asList(int.class, Integer.class));
        }
        // This includes methods of any visibility declared by the class and its superclasses.
        for (Method method : methods(type)) {
            if (method.getName().equals(name) && allowed.containsAll(Arrays.asList(method.getParameterTypes()))) {
                return;
            }
        }
        // A missing method counts only when the descriptor named it explicitly.
        if (named) {
            faults.add(where + ": no lifecycle method " + name + " in " + type.getName());
        }
    }

    private boolean hasBindMethod(Class<?> type, String name, Class<?> service) {
        for (Method method : methods(type)) {
            Class<?>[] parameters = method.getParameterTypes();
            // Accepted forms are one parameter that is a `ServiceReference` or a supertype of the
            // service, or that same first parameter followed by a `Map`. Because `&&` binds
            // tighter than `||`, the last condition reads as "length 1, or length 2 with a Map
            // second parameter".
            if (method.getName().equals(name) && parameters.length >= 1
                    && (parameters[0] == ServiceReference.class || parameters[0].isAssignableFrom(service))
                    && (parameters.length == 1 || parameters.length == 2 && parameters[1] == Map.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the superclass chain up to `Object`, collecting declared methods. Methods that exist
     * only on interfaces are not collected.
     */
    private static List<Method> methods(Class<?> type) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            methods.addAll(Arrays.asList(c.getDeclaredMethods()));
        }
        return methods;
    }
}
