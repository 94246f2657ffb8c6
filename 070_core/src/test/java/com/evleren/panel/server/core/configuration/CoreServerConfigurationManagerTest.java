/*
 * Tests how `CoreServerConfigurationManager` stores users in a temporary config folder. `start`
 * wires a new manager to dynamic proxies for the model service, bundle context, component context
 * and request server, plus a real license manager, then calls `startup`. Each call to `start`
 * builds a fresh configuration model on the same folder, so whatever a later `start` sees was read
 * back from storage. The tests add or edit users through requests, restart, and then check enabled
 * state, status colors and how passwords are stored.
 */
package com.evleren.panel.server.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserStatusColorConfig;
import com.evleren.panel.lib.admin.request.user.UserConfigurationAddRequest;
import com.evleren.panel.lib.admin.request.user.UserConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class CoreServerConfigurationManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers by method name; other methods return null. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        // The proxy answers by method name. A `Map` answer acts as a lookup keyed by the first
        // argument; for example, `getProperty("com.evleren.panel.server.id")` returns `"s1"`.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                Object answer = answers.get(m.getName());
                return answer instanceof Map ? ((Map<?, ?>) answer).get(args[0]) : answer;
            }
        });
    }

    /**
     * Replaced by each `start`, so the assertions after a restart read the model that was just
     * loaded.
     */
    private CoreServerConfigurationModel config;

    private CoreServerConfigurationManager start() throws Exception {
        // The model id `"s1"` matches the server id that the bundle context reports below.
        config = new CoreServerConfigurationModel("s1");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("getCoreServerModel", new CoreServerModel());
        model.put("getCoreServerConfigurationModel", config);
        model.put("getCoreServerLicenseModel", new CoreServerLicenseModel());
        CoreServerModelService modelService = proxy(CoreServerModelService.class, model);

        CoreServerLicenseManager licenseManager = new CoreServerLicenseManager();
        licenseManager.setCoreServerModelService(modelService);
        // The license manager starts on an empty `CoreServerLicenseModel`. The first test expects
        // enabling a user to be refused for license reasons.
        licenseManager.startup();

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("com.evleren.panel.server.id", "s1");
        properties.put("com.evleren.panel.config.path", folder.getRoot().getPath());
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("getProperty", properties);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("getBundleContext", proxy(BundleContext.class, bundle));

        CoreServerConfigurationManager manager = new CoreServerConfigurationManager();
        manager.bindCoreServerModelService(modelService);
        manager.setCoreServerLicenseService(licenseManager);
        // With no answers, every call on this request server returns null.
        manager.setRequestServer(proxy(RequestServer.class, new HashMap<String, Object>()));
        // `startup` comes after all the setters, and reads the server id and config path through
        // the component context's bundle context.
        manager.startup(proxy(ComponentContext.class, context));
        return manager;
    }

    @Test
    public void addedUserIsStoredButNotEnabledWithoutLicense() throws Exception {
        CoreServerConfigurationManager manager = start();
        String id = UUID.randomUUID().toString();
        UserConfiguration user = new UserConfiguration(id, "alice", "secret");
        user.setEnabled(true);

        // The add succeeds with no exception, but its message mentions the license, and the stored
        // user is disabled even though it was added enabled.
        Reply reply = manager.handleRequest(new UserConfigurationAddRequest(user));
        assertNull(reply.getException());
        assertNotNull(reply.getMessage());
        assertTrue(reply.getMessage().contains("license"));
        assertFalse(config.getUsers().get("id", id).isEnabled());

        // A restart with a new model reloads from the folder. The password read back must not be
        // the plain `"secret"`.
        start();
        UserConfiguration loaded = config.getUsers().get("id", id);
        assertEquals("alice", loaded.getUsername());
        assertFalse("secret".equals(loaded.getPassword()));
        assertFalse(loaded.isEnabled());
    }

    @Test
    public void editWithoutAColorRemovesTheStoredColor() throws Exception {
        CoreServerConfigurationManager manager = start();
        String id = UUID.randomUUID().toString();
        UserConfiguration user = new UserConfiguration(id, "bob", "secret");
        user.addUserStatusColor(new UserStatusColorConfig("away", "red"));
        assertNull(manager.handleRequest(new UserConfigurationAddRequest(user)).getException());

        // The edited user carries no status colors, so the edit is expected to remove the stored
        // `away` color, both in memory and after reloading.
        UserConfiguration edited = new UserConfiguration(id, "bob", user.getPassword());
        assertNull(manager.handleRequest(new UserConfigurationEditRequest(edited, false)).getException());
        assertEquals(0, config.getUsers().get("id", id).getUserStatusColors().size());

        start();
        assertEquals(0, config.getUsers().get("id", id).getUserStatusColors().size());
    }

    @Test
    public void addedEditedAndSetPasswordsAreStoredSalted() throws Exception {
        CoreServerConfigurationManager manager = start();
        assertNull(manager.handleRequest(new UserConfigurationAddRequest(new UserConfiguration("a", "alice", "secret"))).getException());
        // Both users share the password `"secret"`, so different stored values show that each was
        // salted. `passwordMatches` must still verify `alice`'s value.
        assertNull(manager.handleRequest(new UserConfigurationAddRequest(new UserConfiguration("b", "bob", "secret"))).getException());
        start();
        String alice = config.getUsers().get("id", "a").getPassword();
        assertFalse(alice.equals(config.getUsers().get("id", "b").getPassword()));
        assertTrue(Utilities.passwordMatches("secret", alice));

        // A new manager on the reloaded model changes `b` through an edit request and `a` through
        // `setUserPassword`. After reloading, both values must differ from each other yet both
        // must match `"other"`.
        manager = start();
        assertNull(manager.handleRequest(new UserConfigurationEditRequest(new UserConfiguration("b", "bob", "other"), false)).getException());
        manager.setUserPassword("a", "other");
        start();
        assertFalse(config.getUsers().get("id", "a").getPassword().equals(config.getUsers().get("id", "b").getPassword()));
        assertTrue(Utilities.passwordMatches("other", config.getUsers().get("id", "a").getPassword()));
        assertTrue(Utilities.passwordMatches("other", config.getUsers().get("id", "b").getPassword()));
    }
}
