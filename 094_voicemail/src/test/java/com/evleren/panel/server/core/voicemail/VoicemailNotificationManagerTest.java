/*
 * Checks that VoicemailNotificationManager notifies a user of each voicemail in the box of one of
 * their extensions, only while the permission service allows it, and only once per voicemail.
 * Three proxies supply the collaborators. The user service lists just this user, the permission
 * service answers the shared flag to every call, and the notification service adds each
 * notification to the user it is given. The test re-sets the extension's box to make the manager
 * look at it again.
 */
package com.evleren.panel.server.core.voicemail;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.PbxConstants;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.model.VoiceMailBox;
import com.evleren.panel.lib.pbx.model.VoiceMailFolder;
import com.evleren.panel.server.core.model.service.UserService;
import com.evleren.panel.server.core.notification.UserNotificationService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

public class VoicemailNotificationManagerTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Test
    public void eachPermittedVoicemailIsNotifiedOnce() {
        final User user = new User();
        User.UserCollection<Extension> extensions =
                new User.UserCollection<Extension>(user, PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
        user.addCollection(extensions);
        Extension extension = new Extension("ext-1", "101");
        extensions.addElement(extension);
        VoiceMailBox box = new VoiceMailBox(null, "100");
        VoiceMailFolder folder = new VoiceMailFolder(box, "INBOX", 0, null, true);
        box.addVoiceMailFolder(folder);
        folder.addVoiceMail(new VoiceMail(folder, "h1", null, 0L, 1L));

        // This is a one-element array because the anonymous handler can capture only an
        // effectively final local, yet it must see the flag change later.
        final boolean[] allowed = { false };
        VoicemailNotificationManager manager = new VoicemailNotificationManager();
        manager.bindUserService(proxy(UserService.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                return m.getName().equals("getAll") ? Collections.singleton(user) : null;
            }
        }));
        manager.setPermissionService(proxy(PermissionService.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                return allowed[0];
            }
        }));
        // the notification service hands each notification to its user
        manager.bindUserNotificationService(proxy(UserNotificationService.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                ((User) args[0]).addNotification((Notification) args[1]);
                return null;
            }
        }));
        // Startup comes after all three services are bound.
        manager.startup();

        extension.setVoiceMailBox(box);
        // The box is attached while permission is denied, so h1 must not be notified.
        assertEquals(0, user.getNotifications().size());

        allowed[0] = true;
        // Clearing and re-setting the box makes the manager see it again, now allowed, so h1 is
        // notified.
        extension.setVoiceMailBox(null);
        extension.setVoiceMailBox(box);
        folder.addVoiceMail(new VoiceMail(folder, "h2", null, 0L, 1L));
        extension.setVoiceMailBox(null);
        extension.setVoiceMailBox(box);
        // After h2 arrives and the box is re-set once more, the total is 2, not 3: h1 is not
        // notified a second time.
        assertEquals(2, user.getNotifications().size());
        assertEquals(1, user.getNotifications().getAll("configuration", "id=h2").size());
    }
}
