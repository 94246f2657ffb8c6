package com.evleren.panel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as it is started in production, in a child JVM, since its integrity checks
 * end the JVM.
 */
public class ServerStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 120000)
    public void startLoadsItsConfigurationAndStopsAtTheIntegrityCheck() throws Exception {
        File configDir = folder.getRoot();
        assertTrue(new File(configDir, "modules").mkdir());

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Server.class.getName(), configDir.getAbsolutePath()).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        // The keystore that the deployment manager needs is not shipped, so it refuses to start.
        assertEquals(output, 1, process.exitValue());
        assertTrue(output, output.contains("ServerDeploymentManager.<clinit>"));
        // The configuration was loaded before: defaults written and the default administrator made.
        assertTrue(new File(configDir, "conf/servers/default/config.ini").isFile());
        assertTrue(new File(configDir, "conf/servers/default/permissions.xml").isFile());
        String administrators = new String(Files.readAllBytes(new File(configDir, "conf/administrator.xml").toPath()), "UTF-8");
        assertTrue(administrators, administrators.contains("username=\"admin\""));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), Charset.defaultCharset());
    }
}
