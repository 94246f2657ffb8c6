package com.evleren.panel.server.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys the administrator servlet behind the war signature check, through the program's own deployment as the try
 * does, on a config directory that install.sh lays out; in a child JVM, since the servlet's own integrity check ends it.
 */
public class BridgeDeploymentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 300000)
    public void theAdministratorServletsFrameworkRunsItsPartsUpToItsIntegrityCheck() throws Exception {
        String dir = folder.getRoot().getAbsolutePath();
        assertEquals(0, new ProcessBuilder("sh", "src/main/modules/install.sh", dir).inheritIO().start().waitFor());

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens",
                "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), BehindTheCheck.class.getName(),
                dir, "administrator").directory(folder.getRoot()).redirectErrorStream(true).start();
        try {
            String output = read(process.getInputStream());
            assertFalse(output, output.contains("Serving on port"));
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));

            // Equinox started in the bridge with the bundles the modules name: the admin language parts were activated.
            assertTrue(output, output.contains("Added language: it with Country: it"));
            // Then the administration communication service's integrity check, whose keystore can't be loaded, ended it.
            assertEquals(output, 1, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    /** The output up to its end, or up to the try's line that it serves (it then serves until killed). */
    private static String read(InputStream in) throws Exception {
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            out.append(line).append('\n');
            if (line.contains("Serving on port")) {
                break;
            }
        }
        return out.toString();
    }
}
