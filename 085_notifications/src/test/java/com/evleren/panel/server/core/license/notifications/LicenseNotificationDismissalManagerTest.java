/*
 * Runs the real database provider over a temporary folder whose modules directory contains an
 * empty framework module. The real model service holds a license model. The test checks that a
 * notification dismissal applies only to the administrator who made it and ends when the license
 * info is replaced. Proxies answer getProperty with "s1" for the server id and the temporary root
 * for any other key, so database.xml and the data files land in the test folder.
 */
package com.evleren.panel.server.core.license.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationAllowedReply;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationAllowedRequest;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationDismissalRequest;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;
import com.evleren.panel.server.core.model.impl.CoreServerModelServiceProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class LicenseNotificationDismissalManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, final Object answer) {
        // Any method other than getProperty returns answer. That is null for RequestServer, and
        // for ComponentContext it is the bundle context proxy.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                if (m.getName().equals("getProperty")) {
                    return "com.evleren.panel.server.id".equals(args[0]) ? "s1" : folder.getRoot().getPath();
                }
                return answer;
            }
        });
    }

    @After
    public void shutdown() {
        // Runs even when the test fails, so the database closes and the modules property does not
        // leak into later tests.
        database.shutdown();
        System.clearProperty("com.evleren.panel.path.modules");
    }

    private boolean allowed(LicenseNotificationDismissalManager manager, String admin) {
        return ((LicenseNotificationAllowedReply) manager.handleRequest(new LicenseNotificationAllowedRequest(admin))).isAllowed();
    }

    @Test
    public void dismissalHoldsForItsAdministratorUntilTheLicenseChanges() throws Exception {
        // newFolder("modules", "framework") creates modules/framework, and getParent gives the
        // modules directory that the property must name.
        System.setProperty("com.evleren.panel.path.modules", folder.newFolder("modules", "framework").getParent());
        ComponentContext context = proxy(ComponentContext.class, proxy(BundleContext.class, null));
        database.startup(context);

        CoreServerModelServiceProvider models = new CoreServerModelServiceProvider();
        CoreServerLicenseModel license = new CoreServerLicenseModel();
        license.setLicenseInfo(new LicenseInfo());
        // Registering the license model makes it reachable through the model service that the
        // manager is bound to below.
        models.modelRegistered(license);

        // The services are bound before startup, and startup receives the same context the
        // database was started with.
        LicenseNotificationDismissalManager manager = new LicenseNotificationDismissalManager();
        manager.setRequestServer(proxy(RequestServer.class, null));
        manager.bindDatabaseService(database);
        manager.bindCoreModelService(models);
        manager.startup(context);

        // Only administrator a1 dismisses; a2 has not, so a2 is still allowed.
        manager.handleRequest(new LicenseNotificationDismissalRequest(false, "a1"));
        assertFalse(allowed(manager, "a1"));
        assertTrue(allowed(manager, "a2"));

        // Replacing the license info with a new one, with a fresh random UUID, counts as a license
        // change, and a1 is allowed again without any new request.
        license.setLicenseInfo(new LicenseInfo(UUID.randomUUID(), null, "x", null, null, 0, 0, null));
        assertTrue(allowed(manager, "a1"));
    }
}
