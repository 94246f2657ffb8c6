/*
 * Starts DesktopConfigManager twice over the same temporary folder. The test checks that a server
 * added by request is stored and loaded again, and that a second server with an already-used name
 * is refused. Proxies stand in for every collaborating service. Their handler records each
 * argument passed to addConfigurationModel in published, and start() takes the single recorded
 * object as the manager's model.
 */
package com.evleren.panel.server.core.desktop.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigAddRequest;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class DesktopConfigManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> published = new ArrayList<Object>();

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, final Object answer) {
        // getProperty returns "s1" for the server id key and the temporary root for any other key,
        // so the configuration path resolves into the test folder. Every other method returns
        // answer. Passing a BundleContext as answer makes the ComponentContext proxy return that
        // bundle context from any call.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                if (m.getName().equals("getProperty")) {
                    return "com.evleren.panel.server.id".equals(args[0]) ? "s1" : folder.getRoot().getPath();
                }
                if (m.getName().equals("addConfigurationModel")) {
                    published.add(args[0]);
                }
                return answer;
            }
        });
    }

    private DesktopConfigModel start() {
        DesktopConfigManager manager = new DesktopConfigManager();
        manager.setCoreServerModelService(proxy(CoreServerModelService.class, null));
        manager.setRequestServer(proxy(RequestServer.class, null));
        // Cleared before each startup, so the assertion below sees only what this start published,
        // and a second start does not count the first start's model.
        published.clear();
        manager.startup(proxy(ComponentContext.class, proxy(BundleContext.class, null)));
        assertEquals(1, published.size());
        // Lets the test send requests to the manager most recently started. The field is replaced
        // on the second start.
        requestTarget = manager;
        return (DesktopConfigModel) published.get(0);
    }

    private DesktopConfigManager requestTarget;

    @Test
    public void addedServerIsSavedAndLoadedAgainAndDuplicateNameIsRefused() {
        DesktopConfigModel model = start();
        // The folder is empty on the first start, so this hotkey is the default.
        assertEquals("Ctrl+Shift+I", model.getGlobalHotkey());

        DesktopServerConfig server = new DesktopServerConfig(UUID.randomUUID().toString());
        server.setName("main");
        server.setUrl("http://localhost:8080");
        assertNull(requestTarget.handleRequest(new DesktopServerConfigAddRequest(server)).getException());

        DesktopServerConfig same = new DesktopServerConfig(UUID.randomUUID().toString());
        same.setName("main");
        same.setUrl("http://localhost:9090");
        // The id and URL differ from the first server and only the name repeats, so a non-null
        // exception shows the refusal is keyed on the name.
        assertNotNull(requestTarget.handleRequest(new DesktopServerConfigAddRequest(same)).getException());

        // The second manager reads the files the first one wrote. The refused server must
        // therefore be absent and the accepted one present with its URL.
        DesktopConfigModel reloaded = start();
        assertEquals("http://localhost:8080", reloaded.getServers().get("id", server.getId()).getUrl());
        assertNull(reloaded.getServers().get("id", same.getId()));
    }
}
