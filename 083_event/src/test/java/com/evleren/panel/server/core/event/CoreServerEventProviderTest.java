/*
 * Checks that CoreServerEventProvider turns user changes in the core model into published events.
 * The test expects events for a login that is added and for a status change on a full user, but
 * none for a status change while the user is not full. The publisher is replaced by a collector
 * list, and the model service proxy returns the real model from every call.
 */
package com.evleren.panel.server.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.core.event.UserLoginEvent;
import com.evleren.panel.lib.core.event.UserStatusEvent;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class CoreServerEventProviderTest {

    /**
     * Every getProperty call returns "s1" whatever the key. Every other method returns answer, so
     * the model service proxy hands out the same model whichever of its methods is called.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                return m.getName().equals("getProperty") ? "s1" : answer;
            }
        });
    }

    @Test
    public void loginsAndStatusesOfFullUsersArePublished() {
        final List<Event> sent = new ArrayList<Event>();
        CoreServerModel model = new CoreServerModel();
        CoreServerEventProvider provider = new CoreServerEventProvider();
        provider.setCoreServerModelService(proxy(CoreServerModelService.class, model));
        provider.setEventPublisher(new EventPublisher() {
            public void send(Event event) {
                sent.add(event);
            }
        });
        // The user is added only after startup, so the provider has to pick up objects the model
        // gains later.
        provider.startup(proxy(ComponentContext.class, proxy(BundleContext.class, null)));

        User user = new User();
        user.setEnabled(true);
        model.addUser(user);
        UserLogin login = new UserLogin();
        login.setUser(user);
        user.addUserLogin(login);
        user.setUserStatus(new UserStatus()); // a lite user's status change is not published
        user.setFull(true);
        user.setUserStatus(new UserStatus());

        // Exactly two events arrive, in this order. Enabling the user, adding it, the lite status
        // change and setFull(true) produced none of them.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0) instanceof UserLoginEvent);
        assertTrue(sent.get(1) instanceof UserStatusEvent);
        assertEquals("com.evleren.panel.event.system", sent.get(1).getEventId()); // the id the websocket feed listens on
    }
}
