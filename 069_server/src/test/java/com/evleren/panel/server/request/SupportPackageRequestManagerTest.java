/*
 * Builds a support package from a temporary config root and checks which files it contains. The
 * test loads the configuration, writes two logs, a database script and `asterisk.xml`, each
 * holding its own path as content, then asks with the logs, thread and config flags set. It reads
 * the entry names from the zip at the reply's path and compares them with what the flags should
 * yield.
 */
package com.evleren.panel.server.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.request.support.SupportPackageReply;
import com.evleren.panel.lib.admin.request.support.SupportPackageRequest;
import com.evleren.panel.server.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SupportPackageRequestManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packageHoldsWhatTheFlagsAskFor() throws Exception {
        Configuration.setConfigPath(folder.getRoot().getAbsolutePath());
        Configuration.loadConfiguration();
        // `equinox.bak_0.log`, the database script and `asterisk.xml` exist on disk but are
        // expected to be left out of the package.
        for (String path : new String[] { "log/equinox.log", "log/equinox.bak_0.log", "conf/servers/default/database/panel.script", "conf/servers/default/asterisk.xml" }) {
            File file = new File(folder.getRoot(), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes("UTF-8"));
        }
        SupportPackageRequest request = new SupportPackageRequest();
        request.setLogs(true);
        request.setThread(true);
        request.setConfig(true);

        SupportPackageReply reply = (SupportPackageReply) new SupportPackageRequestManager().handleRequest("admin", request);

        assertTrue(reply.isPackageCreated());
        Set<String> entries = new TreeSet<>();
        try (ZipFile zip = new ZipFile(reply.getPackageFilePath())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        // Requires the current log, the thread dump and `conf/main.xml` to be present.
        assertTrue(entries.toString(), entries.contains("log/equinox.log") && entries.contains("threads.txt") && entries.contains("conf/main.xml"));
        // Drops `conf` entries except those naming the database or `asterisk.xml`. If either of
        // those was packaged, it survives this filter and makes the exact comparison below fail,
        // and so would the backup log.
        entries.removeIf(name -> name.startsWith("conf/") && !name.contains("database") && !name.endsWith("asterisk.xml"));
        assertEquals(new TreeSet<>(Arrays.asList("log/equinox.log", "threads.txt")), entries);
    }
}
