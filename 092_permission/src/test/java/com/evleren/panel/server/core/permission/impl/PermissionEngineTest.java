/*
 * Exercises PermissionEngine end to end. Each test writes a permissions.xml into a temporary
 * folder and wires the engine to reflection proxies for its model, user, licence and bundle
 * services. It then sends permission requests and checks three places a result can land: the
 * in-memory user u1, the live model's enabled flag and the file's bytes. The proxy helper answers
 * interface calls by method name from a map, so each collaborator is just a map of canned answers.
 * Each test calls start once, before sending any request.
 */
package com.evleren.panel.server.core.permission.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserPermissionSetConfig;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionEnableRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionSaveRequest;
import com.evleren.panel.lib.communication.jms.JMSCommunicationManager;
import com.evleren.panel.lib.communication.jms.JMSConnectionServiceImpl;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;
import com.evleren.panel.server.core.model.service.UserService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class PermissionEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so these fields, and the user that
     * start adds to config, carry no state between tests. The id "s1" matches the server id
     * property that start hands in.
     */
    private final CoreServerConfigurationModel config = new CoreServerConfigurationModel("s1");
    private final UserConfiguration user = new UserConfiguration("u1", "alice", "x");
    private final CoreServerModel live = new CoreServerModel();
    private final PermissionEngine engine = new PermissionEngine();

    /** Answers by method name; a Map answer is looked up by the first argument. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        // A method name missing from the map answers null. That fails with a NullPointerException
        // when the interface method returns a primitive.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                Object answer = answers.get(m.getName());
                // For a Map answer, args[0] is the lookup key, so a zero-argument method must not
                // get a Map answer, because args is null then. Example:
                // getProperty("com.evleren.panel.server.id") on the bundle proxy returns "s1", and
                // any unlisted property returns null.
                return answer instanceof Map ? ((Map<?, ?>) answer).get(args[0]) : answer;
            }
        });
    }

    /** Starts the engine of server "s1" with user "u1" on the given permissions.xml, under the given request server. */
    private void start(File xml, RequestServer requestServer, LicenseInfo license) throws Exception {
        // The assertions read permissions from this very user object, so whatever the engine
        // stores for u1 shows up on it.
        config.addUser(user);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("getCoreServerModel", live);
        model.put("getCoreServerConfigurationModel", config);
        Map<String, Object> users = new HashMap<String, Object>();
        // The user service reports no users; u1 is present only in the configuration model.
        users.put("getAll", Collections.emptyList());
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("com.evleren.panel.server.id", "s1");
        // The engine is handed the folder, not the file, which is why every test creates the file
        // under the name permissions.xml.
        properties.put("com.evleren.panel.config.path", xml.getParent());
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("getProperty", properties);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("getBundleContext", proxy(BundleContext.class, bundle));

        engine.bindCoreServerModelService(proxy(CoreServerModelService.class, model));
        engine.setUserService(proxy(UserService.class, users));
        // An empty answer map makes every licence-service call return null.
        engine.setCoreServerLicenseService(proxy(CoreServerLicenseService.class, new HashMap<String, Object>()));
        engine.setRequestServer(requestServer);
        // The services and the request server are bound first. Startup is then handed the context
        // whose bundle properties carry the server id and config path. The licence, possibly null,
        // is applied last.
        engine.startup(proxy(ComponentContext.class, context));
        engine.licenseModified(license);
    }

    /** A licence whose core module grants the permissions property. */
    private static LicenseInfo permissionsLicense() {
        BaseIndexedCollection<ModuleLicensePropertyInfo> properties = new BaseIndexedCollection<ModuleLicensePropertyInfo>(ModuleLicensePropertyInfo.class);
        // Only the property "permissions" with value "true" is set, under module "core"; the
        // licence's other fields are null or zero.
        properties.add(new ModuleLicensePropertyInfo("permissions", "true", null, null, false));
        BaseIndexedCollection<ModuleLicenseInfo> modules = new BaseIndexedCollection<ModuleLicenseInfo>(ModuleLicenseInfo.class);
        modules.add(new ModuleLicenseInfo("core", properties));
        return new LicenseInfo(null, null, null, null, null, 0, 0, modules);
    }

    @Test
    public void withoutLicenseSavesAndEnablingAreRefusedAndNothingIsWritten() throws Exception {
        File xml = folder.newFile("permissions.xml");
        String original = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration enabled=\"true\"/>\n";
        Files.write(xml.toPath(), original.getBytes(StandardCharsets.UTF_8));
        // With an empty answer map, every call on this request server returns null, so this test
        // sends its requests straight to handleRequest.
        start(xml, proxy(RequestServer.class, new HashMap<String, Object>()), null);

        PermissionConfig permission = new PermissionConfig();
        permission.setKey("setStatus");
        permission.setAllowed(false);
        // Both requests are expected to come back as replies carrying an exception rather than
        // throwing; even switching permissions off is refused.
        assertNotNull(engine.handleRequest(new PermissionSaveRequest("u1", Collections.singleton(permission))).getException());
        assertNotNull(engine.handleRequest(new PermissionEnableRequest(false)).getException());

        assertFalse(user.getPermissions().containsIndex("key", "setStatus"));
        // The file says enabled="true", yet the live flag must stay false, so without a licence
        // the file's setting does not reach the live model.
        assertFalse(live.isPermissionsEnabled());
        // Comparing the whole text means any rewrite fails the test, even one that only reformats
        // the same content.
        assertEquals(original, new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savedRestrictedUserIsAnsweredOverJmsAndItsPermissionSaved() throws Exception {
        File xml = folder.newFile("permissions.xml");
        Files.write(xml.toPath(), "<Configuration enabled=\"true\"/>".getBytes(StandardCharsets.UTF_8));
        config.addPermissionDescriptor(new PermissionConfigDescriptor("setStatus", "Set Status", "", UserConfiguration.class));
        config.addPermissionDescriptor(new PermissionConfigDescriptor("changePassword", "Change Password", "", UserConfiguration.class));
        // The broker runs inside this JVM with no persistence and no JMX. It is started before the
        // JMS services and stopped in finally, only after the manager has shut down.
        BrokerService broker = new BrokerService();
        broker.setBrokerName("com.evleren.panel.broker");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        JMSConnectionServiceImpl sessionService = new JMSConnectionServiceImpl();
        sessionService.startup();
        JMSCommunicationManager jms = new JMSCommunicationManager();
        jms.setJMSSessionService(sessionService);
        jms.startup();
        try {
            start(xml, jms, permissionsLicense());
            // The admin's copy of the user: restricted, its own set granting only changePassword.
            UserConfiguration edited = new UserConfiguration("u1", "alice", "x");
            edited.setRestricted(true);
            UserPermissionSetConfig own = new UserPermissionSetConfig(edited);
            own.addPermission("changePassword");
            edited.addUserPermissionSet(own);

            // The queue name ends with the server id "s1" from start's properties. The get waits
            // at most ten seconds, and a timeout throws and fails the test.
            Reply reply = jms.send("com.evleren.panel.server.core.config.permission.request-s1", new PermissionEditRequest(edited), null)
                    .get(10, TimeUnit.SECONDS);

            assertTrue(reply instanceof PermissionEditReply);
            assertNull(reply.getException());
            // With both descriptors registered, setStatus, which the user's own set does not
            // grant, is expected to be stored as allowed with u1 as its exception, while
            // changePassword gets no entry at all.
            PermissionConfig saved = user.getPermissions().get("key", "setStatus");
            assertTrue(saved.isAllowed());
            assertEquals(Collections.singleton("u1"), saved.getExceptions());
            assertFalse(user.getPermissions().containsIndex("key", "changePassword"));
            String written = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
            // Passing the file text as the message prints it when either fragment is missing.
            assertTrue(written, written.contains("<Permission key=\"setStatus\" allowed=\"true\">") && written.contains("<Exception id=\"u1\"/>"));
        } finally {
            jms.shutdown();
            broker.stop();
        }
    }

    @Test
    public void savingOverAStoredPermissionWithoutAllowedWritesTheNewValue() throws Exception {
        File xml = folder.newFile("permissions.xml");
        // The stored setStatus element carries no allowed attribute. The save must still write
        // allowed="false" instead of leaving the element as it was.
        Files.write(xml.toPath(), "<Configuration enabled=\"true\"><Users><User id=\"u1\"><Permission key=\"setStatus\"/></User></Users></Configuration>"
                .getBytes(StandardCharsets.UTF_8));
        start(xml, proxy(RequestServer.class, new HashMap<String, Object>()), permissionsLicense());

        PermissionConfig permission = new PermissionConfig();
        permission.setKey("setStatus");
        permission.setAllowed(false);
        assertNull(engine.handleRequest(new PermissionSaveRequest("u1", Collections.singleton(permission))).getException());

        String written = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The fragment stops right after the attribute, so the check passes whether the element is
        // self-closing or not.
        assertTrue(written, written.contains("<Permission key=\"setStatus\" allowed=\"false\""));
    }
}
