/*
 * Tests how `FrameworkRegistry` loads module descriptions from a `modules` folder under a
 * temporary config root. Each test first writes module folders and files, then points
 * `Configuration` at the root and loads it, and only then calls `loadModules` and inspects
 * `getModules`. The registry is a static singleton, so a reset before each test gives every test a
 * fresh instance.
 */
package com.evleren.panel.server.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.server.configuration.Configuration;

import com.evleren.panel.lib.admin.model.Module;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameworkRegistryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void newRegistry() throws Exception {
        // The singleton lives in a private static field. Setting it to null, with a null target
        // because the field is static, makes the next `getInstance` build a new registry, so
        // modules loaded by an earlier test don't leak in.
        Field instance = FrameworkRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Creates `modules/<directory>` with any missing parents. A null `xml` leaves the folder
     * without a `module.xml`, which is also how a bare `plugins` folder is made.
     */
    private void module(String directory, String xml) throws Exception {
        File dir = new File(folder.getRoot(), "modules/" + directory);
        dir.mkdirs();
        if (xml != null) {
            Files.write(new File(dir, "module.xml").toPath(), xml.getBytes("UTF-8"));
        }
    }

    @Test
    public void onlyValidModuleDescriptionsAreLoaded() throws Exception {
        // Only this description has an id matching its folder, a `DisplayName`, a `Version` and no
        // `ServletExtension`. Each of the others differs in one of those ways, or is unclosed XML,
        // or has no file at all; only `good` is expected to load.
        module("good", "<Module id=\"good\" system=\"true\"><DisplayName>Good</DisplayName><Version>1.0</Version></Module>");
        module("moved", "<Module id=\"other\"><DisplayName>Moved</DisplayName><Version>1.0</Version></Module>");
        module("unnamed", "<Module id=\"unnamed\"><Version>1.0</Version></Module>");
        module("unversioned", "<Module id=\"unversioned\"><DisplayName>U</DisplayName></Module>");
        module("web", "<Module id=\"web\"><DisplayName>W</DisplayName><Version>1.0</Version><ServletExtension servlet=\"web\"/></Module>");
        module("broken", "<Module id=\"broken\">");
        module("empty", null);
        Configuration.setConfigPath(folder.getRoot().getAbsolutePath());
        Configuration.loadConfiguration();

        FrameworkRegistry.getInstance().loadModules();

        assertEquals(Collections.singleton("good"), FrameworkRegistry.getInstance().getModules().keySet());
        // `good` was marked `system="true"`, and the test expects it to be listed among the
        // configuration's system modules under `moduleId`.
        assertTrue(Configuration.getConfigurationModel().getSystemModules().containsIndex("moduleId", "good"));
    }

    @Test
    public void bundleWhoseNameStartsAnotherBundlesNameLoadsWithItsOwnVersion() throws Exception {
        // Bundle `a` is a prefix of bundle `a_b`, and the file `a_b_2.0.0.jar` also starts with
        // `a_`. The assertions require `a` to get 1.0.0 and `a_b` to get 2.0.0, not one of them
        // taking the other's file.
        module("m", "<Module id=\"m\"><DisplayName>M</DisplayName><Version>1.0</Version><ServletExtension servlet=\"core\"><Bundles>"
                + "<Bundle name=\"a\"/><Bundle name=\"a_b\"/></Bundles></ServletExtension></Module>");
        module("m/plugins", null);
        // The jars are empty; only their names carry the versions that the test asserts.
        new File(folder.getRoot(), "modules/m/plugins/a_1.0.0.jar").createNewFile();
        new File(folder.getRoot(), "modules/m/plugins/a_b_2.0.0.jar").createNewFile();
        Configuration.setConfigPath(folder.getRoot().getAbsolutePath());
        Configuration.loadConfiguration();

        FrameworkRegistry.getInstance().loadModules();

        Module module = FrameworkRegistry.getInstance().getModules().get("m");
        assertEquals("1.0.0", module.getCoreBundles().get("name", "a").getVersion());
        assertEquals("2.0.0", module.getCoreBundles().get("name", "a_b").getVersion());
    }

    @Test
    public void shippedModulesLoadWithTheBundlesOfTheParts() throws Exception {
        StringBuilder parts = new StringBuilder();
        // Reads every sibling part's `pom.xml`, relative to the working directory, into one string
        // that the bundle names are searched in. Entries of `..` without a `pom.xml` are skipped.
        for (File pom : new File("..").listFiles()) {
            File file = new File(pom, "pom.xml");
            if (file.isFile()) {
                parts.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        }
        String thirdParty = new String(Files.readAllBytes(new File("src/main/modules/framework/pom.xml").toPath()), "UTF-8");
        // Each shipped module is a directory under `src/main/modules` holding a `module.xml`.
        for (File shipped : new File("src/main/modules").listFiles(File::isDirectory)) {
            String xml = new String(Files.readAllBytes(new File(shipped, "module.xml").toPath()), "UTF-8");
            // Creates both the module folder and its `plugins` folder before `module.xml` is
            // written into the module folder.
            module(shipped.getName() + "/plugins", null);
            module(shipped.getName(), xml);
            // Captures the `name` attribute of each `Bundle` element in the shipped description.
            Matcher bundle = Pattern.compile("<Bundle name=\"([^\"]+)\"").matcher(xml);
            while (bundle.find()) {
                // a part's bundle, or a third-party library that the framework module's pom fetches
                assertTrue(bundle.group(1), parts.indexOf("<bundle.symbolicName>" + bundle.group(1) + "<") >= 0
                        || thirdParty.contains("<artifactId>" + bundle.group(1) + "</artifactId>"));
                // An empty jar named `<name>_1.0.0.jar` gives each named bundle the version 1.0.0,
                // which is what the check on the core bundle below expects.
                new File(folder.getRoot(), "modules/" + shipped.getName() + "/plugins/" + bundle.group(1) + "_1.0.0.jar").createNewFile();
            }
        }
        Configuration.setConfigPath(folder.getRoot().getAbsolutePath());
        Configuration.loadConfiguration();

        FrameworkRegistry.getInstance().loadModules();

        Module framework = FrameworkRegistry.getInstance().getModules().get("framework");
        // The shipped framework module must load as a system module. Its core bundle and the
        // asterisk module's agent bundle must both be found among the loaded bundles.
        assertTrue(framework.isSystemModule());
        assertEquals("1.0.0", framework.getCoreBundles().get("name", "com.evleren.panel.server.core").getVersion());
        assertTrue(FrameworkRegistry.getInstance().getModules().get("asterisk").getAgentBundles().containsIndex("name", "com.evleren.panel.agent.asterisk.recording"));
    }
}
