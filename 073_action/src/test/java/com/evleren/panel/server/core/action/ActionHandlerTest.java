/*
 * Checks that ActionHandler refuses a SetUserStatusRequest when the model service hands back an
 * empty CoreServerLicenseModel. The configuration service proxy records whether it is called at
 * all. The reply must be not allowed and carry no exception, and the configuration service must
 * stay untouched.
 */
package com.evleren.panel.server.core.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.core.request.SetUserStatusRequest;
import com.evleren.panel.server.core.configuration.CoreServerConfigurationService;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ActionHandlerTest {

    @Test
    public void statusIsNotSetWithoutLicense() throws Exception {
        // A one-element array lets the anonymous InvocationHandler set the flag, since a captured
        // local variable must be effectively final and cannot be assigned from inside it.
        final boolean[] configured = { false };
        ActionHandler handler = new ActionHandler();
        handler.bindCoreServerModelService((CoreServerModelService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CoreServerModelService.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        // Only the license lookup gets a real, freshly constructed model; every
                        // other method of the model service yields null.
                        return m.getName().equals("getCoreServerLicenseModel") ? new CoreServerLicenseModel() : null;
                    }
                }));
        handler.bindConfigurationService((CoreServerConfigurationService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CoreServerConfigurationService.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        // Any call at all sets the flag, whatever the method, so the last
                        // assertion catches the handler touching the configuration service in any
                        // way while refusing.
                        configured[0] = true;
                        return null;
                    }
                }));

        User user = new User();
        // The same user is passed as both the requester and the target of the status change.
        PermissibleReply reply = (PermissibleReply) handler.handleRequest(new SetUserStatusRequest(user, user, new UserStatus()));
        assertFalse(reply.isAllowed());
        // The refusal is expected as a plain not-allowed reply, with no error attached.
        assertNull(reply.getException());
        assertFalse(configured[0]);
    }
}
