/*
 * Stores a notification and its read flag through NotificationManager over a real database. The
 * test then shuts the database provider down and starts a new one on the same files, followed by a
 * new manager. It checks that the stored notification is loaded into the user with its title and
 * read flag. The UserService proxy returns the given user from every call, which is how loaded
 * notifications reach the user the test inspects.
 */
package com.evleren.panel.server.core.notification.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.NotificationAddRequest;
import com.evleren.panel.lib.core.request.NotificationReadRequest;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;
import com.evleren.panel.server.core.model.service.UserService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class NotificationManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, final Object answer) {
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
        database.shutdown();
        System.clearProperty("com.evleren.panel.path.modules");
    }

    /**
     * Services are bound before startup. The test ignores the manager returned on restart and
     * relies on startup alone to load stored notifications.
     */
    private NotificationManager start(ComponentContext context, User user) {
        NotificationManager manager = new NotificationManager();
        manager.bindUserService(proxy(UserService.class, user));
        manager.bindDatabaseService(database);
        manager.setRequestServer(proxy(RequestServer.class, null));
        manager.startup(context);
        return manager;
    }

    @Test
    public void storedNotificationIsReloadedWithItsReadFlag() throws Exception {
        // Creates modules/framework and points the property at the modules directory, so the
        // database starts with an empty framework module.
        System.setProperty("com.evleren.panel.path.modules", folder.newFolder("modules", "framework").getParent());
        ComponentContext context = proxy(ComponentContext.class, proxy(BundleContext.class, null));
        database.startup(context);

        User user = new User();
        user.setConfigurationId("c1");
        NotificationManager manager = start(context, user);
        Notification notification = new Notification();
        notification.setTime(new Date());
        notification.setTitleI18nKey("title");
        // A null exception in each reply means the request succeeded. The notification's id, read
        // below, becomes available after the add.
        assertNull(manager.handleRequest(new NotificationAddRequest(user, notification)).getException());
        assertNull(manager.handleRequest(new NotificationReadRequest(notification, true)).getException());

        // a restart: a new database service on the same files
        database.shutdown();
        // The new provider starts with the same context and therefore the same config path and
        // database files, so the earlier rows are still there.
        database = new MybatisDatabaseServiceProvider();
        database.startup(context);
        // The new user has the same configuration id, c1, as the first one. The test relies on
        // this id to get the stored notification back.
        User again = new User();
        again.setConfigurationId("c1");
        start(context, again);
        Notification loaded = again.getNotifications().get("id", notification.getId());
        assertEquals("title", loaded.getTitleI18nKey());
        assertTrue(loaded.isRead());
    }
}
