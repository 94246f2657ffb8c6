package com.evleren.panel.server.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.AdministratorServerInstance;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.admin.AdminAddRequest;
import com.evleren.panel.lib.admin.request.admin.AdminEditRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.request.AdministratorRequestManager;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private void load() {
        Configuration.setConfigPath(folder.getRoot().getAbsolutePath());
        Configuration.loadConfiguration();
    }

    @Test
    public void securityXmlRulesReachTheServerInstance() throws Exception {
        write("conf/security.xml", "<Security><SecurityContext servlet=\"administrator\" enabled=\"true\">"
                + "<IPAccess enabled=\"true\"><WhiteList><IP>10.0.0.0/8</IP></WhiteList><BlackList><IP>10.0.0.7</IP></BlackList></IPAccess>"
                + "</SecurityContext></Security>");
        load();
        AdministratorServerInstance administrator = Configuration.getConfigurationModel().getAdministratorServerInstance();
        assertTrue(administrator.isSecurityEnabled());
        assertTrue(administrator.isIpListEnabled());
        assertTrue(administrator.getWhiteListIps().contains("10.0.0.0/8"));
        assertTrue(administrator.getBlackListIps().contains("10.0.0.7"));
        assertFalse(Configuration.getConfigurationModel().getClientServerInstance().isIpListEnabled());
    }

    @Test(expected = ConfigurationException.class)
    public void malformedMainXmlIsRejected() throws Exception {
        write("conf/main.xml", "<Configuration><Server>");
        load();
    }

    @Test
    public void coreServerWithoutServerIdIsRejected() throws Exception {
        write("conf/servers/sales/config.ini", "com.evleren.panel.core.name=Sales\n");
        try {
            load();
            fail();
        } catch (ConfigurationException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("com.evleren.panel.server.id"));
        }
    }

    @Test
    public void addCoreServerRejectsSlugsOutsideTheServersDirectoryAndDuplicates() throws Exception {
        load();
        assertEquals(1, Configuration.getConfigurationModel().getCoreServerInstances().size());
        for (String slug : new String[] { "../evil", "default" }) {
            try {
                Configuration.addCoreServer(new CoreServerInstance(slug, "Evil", null, null));
                fail(slug);
            } catch (ConfigurationException expected) {
            }
        }
        assertFalse(new File(folder.getRoot(), "conf/evil").exists());
        assertEquals(1, Configuration.getConfigurationModel().getCoreServerInstances().size());
    }

    @Test
    public void addedCoreServerGetsItsServletXml() throws Exception {
        load();
        Configuration.addCoreServer(new CoreServerInstance("sales", "Sales", null, null));
        assertTrue(new File(folder.getRoot(), "conf/servers/sales/servlet.xml").isFile());
        assertEquals(2, Configuration.getConfigurationModel().getCoreServerInstances().size());
    }

    @Test
    public void defaultSuperAdministratorLogsInWithTheAdministrationComparison() throws Exception {
        load();
        load(); // the second load reads the administrator the first one stored
        Administrator admin = Configuration.getConfigurationModel().getAdministrators().get("userName", "admin");
        assertTrue(admin.isSuperUser());
        assertTrue(Utilities.passwordMatches("secret", admin.getPassword()));
        assertFalse(admin.getPassword().equals(Utilities.sha1HashString("secret")));
    }

    private String password(String userName) {
        return Configuration.getConfigurationModel().getAdministrators().get("userName", userName).getPassword();
    }

    @Test
    public void addedAndEditedAdministratorPasswordsAreStoredSalted() throws Exception {
        load();
        AdministratorRequestManager manager = new AdministratorRequestManager();
        String id = UUID.randomUUID().toString();
        manager.handleRequest("admin", new AdminAddRequest(new Administrator(UUID.randomUUID().toString(), "alice", "secret", false)));
        manager.handleRequest("admin", new AdminAddRequest(new Administrator(id, "bob", "secret", false)));
        load();
        assertFalse(password("alice").equals(password("bob")));
        assertTrue(Utilities.passwordMatches("secret", password("alice")));

        manager.handleRequest("admin", new AdminEditRequest(new Administrator(id, "bob", "other", false)));
        load();
        assertTrue(Utilities.passwordMatches("other", password("bob")));
        assertFalse(password("bob").equals(Utilities.sha1HashString("other")));
    }
}
