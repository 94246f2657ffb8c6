package com.evleren.panel.server.core.permission.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.request.permission.PermissionEnableRequest;
import com.evleren.panel.lib.admin.request.permission.PermissionSaveRequest;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class PermissionEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers by method name; a Map answer is looked up by the first argument. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                Object answer = answers.get(m.getName());
                return answer instanceof Map ? ((Map<?, ?>) answer).get(args[0]) : answer;
            }
        });
    }

    @Test
    public void withoutLicenseSavesAndEnablingAreRefusedAndNothingIsWritten() throws Exception {
        File xml = folder.newFile("permissions.xml");
        String original = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration enabled=\"true\"/>\n";
        Files.write(xml.toPath(), original.getBytes(StandardCharsets.UTF_8));

        CoreServerConfigurationModel config = new CoreServerConfigurationModel("s1");
        UserConfiguration user = new UserConfiguration("u1", "alice", "x");
        config.addUser(user);
        CoreServerModel live = new CoreServerModel();
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("getCoreServerModel", live);
        model.put("getCoreServerConfigurationModel", config);
        Map<String, Object> users = new HashMap<String, Object>();
        users.put("getAll", Collections.emptyList());
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("com.evleren.panel.server.id", "s1");
        properties.put("com.evleren.panel.config.path", folder.getRoot().getPath());
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("getProperty", properties);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("getBundleContext", proxy(BundleContext.class, bundle));

        PermissionEngine engine = new PermissionEngine();
        engine.bindCoreServerModelService(proxy(CoreServerModelService.class, model));
        engine.setUserService(proxy(UserService.class, users));
        engine.setCoreServerLicenseService(proxy(CoreServerLicenseService.class, new HashMap<String, Object>()));
        engine.setRequestServer(proxy(RequestServer.class, new HashMap<String, Object>()));
        engine.startup(proxy(ComponentContext.class, context));
        engine.licenseModified(null);

        PermissionConfig permission = new PermissionConfig();
        permission.setKey("setStatus");
        permission.setAllowed(false);
        assertNotNull(engine.handleRequest(new PermissionSaveRequest("u1", Collections.singleton(permission))).getException());
        assertNotNull(engine.handleRequest(new PermissionEnableRequest(false)).getException());

        assertFalse(user.getPermissions().containsIndex("key", "setStatus"));
        assertFalse(live.isPermissionsEnabled());
        assertEquals(original, new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }
}
