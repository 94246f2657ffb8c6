/*
 * Starts AsteriskCdrManager on a configuration holding one PBX with filled-in CDR database
 * settings, and expects openSession("pbx1") to return a session. It then empties the CDR password
 * on that same PBX object and expects the next openSession to return null. The bound lambda
 * returns the same model object each time, so the password change is made on the object the
 * manager was given.
 */
package com.evleren.panel.server.core.asterisk.callhistory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;

import java.lang.reflect.Proxy;

import org.apache.ibatis.session.SqlSession;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class AsteriskCdrManagerTest {
    @Test
    public void clearingTheCdrPasswordDropsTheSessionFactory() {
        AsteriskConfigurationModel model = new AsteriskConfigurationModel();
        AsteriskPbxServerConfiguration pbx = new AsteriskPbxServerConfiguration("pbx1", "PBX", "localhost", 5038, "admin", "secret");
        pbx.setCdrHost("localhost");
        pbx.setCdrPort(3306);
        pbx.setCdrUsername("cdr");
        pbx.setCdrPassword("pw");
        model.addPbxServer(pbx);
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> "core1");
        AsteriskCdrManager manager = new AsteriskCdrManager();
        manager.bindAsteriskConfigurationService(() -> model);
        manager.startup((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext));
        // try-with-resources closes this session before the password is changed.
        try (SqlSession session = manager.openSession("pbx1")) {
            assertNotNull(session);
        }

        pbx.setCdrPassword("");
        // An empty password, not only a missing one, is expected to leave the PBX without a
        // session.
        assertNull(manager.openSession("pbx1"));
        manager.shutdown();
    }
}
