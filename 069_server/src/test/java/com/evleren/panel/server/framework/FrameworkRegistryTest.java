package com.evleren.panel.server.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameworkRegistryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void module(String directory, String xml) throws Exception {
        File dir = new File(folder.getRoot(), "modules/" + directory);
        dir.mkdirs();
        if (xml != null) {
            Files.write(new File(dir, "module.xml").toPath(), xml.getBytes("UTF-8"));
        }
    }

    @Test
    public void onlyValidModuleDescriptionsAreLoaded() throws Exception {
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
        assertTrue(Configuration.getConfigurationModel().getSystemModules().containsIndex("moduleId", "good"));
    }
}
