/*
 * Tests the Asterisk configuration manager against a temporary config folder. Setup points an
 * AsteriskManager subclass at that folder and binds proxy services that answer each call with the
 * model stored for its return type. It then creates and starts a configuration manager for core
 * "core1", which is stopped after each test. Each test sends a request through handleRequest and
 * checks the reply, the in-memory configuration model and, for queue alerts, the saved
 * asterisk.xml.
 */
package com.evleren.panel.server.core.asterisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationReply;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserCallSettingsEditRequest;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.service.model.CoreServerPbxModelService;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsteriskConfigurationManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File config;
    private AsteriskManager manager;
    private AsteriskConfigurationManager configurationManager;

    @Before
    public void startup() throws Exception {
        // The folder lives under the rule's temporary directory, which JUnit deletes after each
        // test.
        config = folder.newFolder("config");
        // The asterisk manager only hands on the configuration folder and the program's
        // services, which answer with fresh models and do nothing else.
        manager = new AsteriskManager() {
            @Override
            public String getConfigPath() {
                return config.getAbsolutePath();
            }
        };
        // Answers are keyed by return type, so a proxied method that returns a type missing from
        // this map gets null.
        Map<Class<?>, Object> answers = new HashMap<>();
        // The id "core1" matches the core id the configuration manager is created with below.
        answers.put(CoreServerConfigurationModel.class, new CoreServerConfigurationModel("core1"));
        answers.put(CoreServerLicenseModel.class, new CoreServerLicenseModel());
        answers.put(PBXModel.class, new PBXModel());
        manager.bindCoreServerModelService(service(CoreServerModelService.class, answers));
        manager.bindCoreServerPbxModelService(service(CoreServerPbxModelService.class, answers));
        manager.setRequestServer(service(RequestServer.class, answers));
        // start runs before every test, so each test begins with a configuration built from the
        // empty folder.
        configurationManager = new AsteriskConfigurationManager(manager, "core1");
        configurationManager.start();
    }

    @After
    public void shutdown() {
        configurationManager.stop();
    }

    @Test
    public void addsAQueueAlertToTheSavedConfigurationAndRefusesItsDuplicate() throws Exception {
        AsteriskQueueAlertConfigurationReply reply = (AsteriskQueueAlertConfigurationReply) configurationManager.handleRequest(
                new AsteriskQueueAlertConfigurationRequest(AsteriskQueueAlertConfigurationRequest.Type.ADD,
                        new AsteriskQueueAlertConfiguration("alert1", "Long waits")));
        // The reply lists the queue alerts that were added. Exactly one entry means the single
        // alert went in.
        assertEquals(1, reply.getSuccessfulQueues().size());
        assertTrue(configurationManager.getConfigurationModel().getQueueAlerts().containsKey("alert1"));
        // The file is read straight after handleRequest returns, so the test relies on the save
        // having finished by then.
        String saved = new String(Files.readAllBytes(new File(config, "asterisk.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("<QueueAlertSet id=\"alert1\" displayName=\"Long waits\""));

        // The second request reuses the id "alert1" with a different display name. It is refused,
        // with no successes and one exception, so the id alone decides what counts as a duplicate.
        reply = (AsteriskQueueAlertConfigurationReply) configurationManager.handleRequest(
                new AsteriskQueueAlertConfigurationRequest(AsteriskQueueAlertConfigurationRequest.Type.ADD,
                        new AsteriskQueueAlertConfiguration("alert1", "Again")));
        assertTrue(reply.getSuccessfulQueues().isEmpty());
        assertEquals(1, reply.getExceptions().size());
    }

    @Test
    public void aGroupRefusedForAnUnknownExtensionIsNotKept() throws Exception {
        AsteriskExtensionGroupConfiguration group = new AsteriskExtensionGroupConfiguration("group1", "Sales");
        // The extension "missing" is not in the empty PBXModel the proxies hand out, which is why
        // the group creation is expected to fail.
        group.addExtension(new AsteriskExtensionConfiguration("missing", "100", "Front desk"));
        Reply reply = configurationManager.handleRequest(new AsteriskExtensionGroupCreateRequest(group));
        assertNotNull(reply.getException());
        // get("id", "group1") looks the group up by its id field. A null result shows the refused
        // group was not kept.
        assertNull(configurationManager.getConfigurationModel().getExtensionGroups().get("id", "group1"));
    }

    @Test
    public void savesCallSettingsOfAUserAddedAfterStart() throws Exception {
        UserConfiguration user = new UserConfiguration("user1", "alice", "secret");
        // The model service proxy returns the single CoreServerConfigurationModel instance stored
        // in answers for every call, so a user added here after start can be found when the
        // request is handled.
        manager.getCoreServerConfigurationModel().addUser(user);
        Reply reply = configurationManager.handleRequest(new AsteriskUserCallSettingsEditRequest("user1",
                new AsteriskUserCallSettingsConfig(AsteriskUserCallSettingsConfig.TransferType.ATTENDED)));
        assertNull(reply.getException());
        // The call settings are stored as a user parameter whose key field is the call_settings
        // name. Its value is cast back to read the transfer type.
        assertEquals(AsteriskUserCallSettingsConfig.TransferType.ATTENDED, ((AsteriskUserCallSettingsConfig) user.getParameters()
                .get("key", "com.evleren.panel.pbx.user.param.call_settings").getValue()).getTransferType());
    }

    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, Map<Class<?>, Object> answers) {
        // Boolean methods get false, because null cannot be unboxed to a primitive boolean. Every
        // other method gets the answers entry for its return type.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : answers.get(method.getReturnType()));
    }
}
