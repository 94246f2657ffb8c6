/*
 * Tests RecordingServiceProvider over a real MybatisDatabaseServiceProvider kept in a temporary
 * folder. The request server proxy files every registration under its name, so the test fetches a
 * listener by name and calls handleRequest on it directly. Setup starts the database before the
 * recordings service, and teardown stops them in reverse order.
 */
package com.evleren.panel.server.core.recording.impl;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshRequest;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class RecordingServiceProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();
    private final RecordingServiceProvider recordings = new RecordingServiceProvider();
    private final Map<String, RequestServer.RequestListener> listeners = new HashMap<String, RequestServer.RequestListener>();

    @Before
    public void startup() throws Exception {
        // newFolder("modules", "framework") creates modules/framework, and getParent yields the
        // modules folder, which becomes the property's value.
        System.setProperty("com.evleren.panel.path.modules", folder.newFolder("modules", "framework").getParent());
        String configPath = folder.newFolder("config").getAbsolutePath();
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? configPath : "core1");
        ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
        database.startup(context);
        recordings.setDatabaseService(database);
        recordings.setRequestServer((RequestServer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RequestServer.class }, (proxy, method, args) -> {
                    // Every call is treated as a registration, with args[0] as the name. A call
                    // that passes only a name stores null under it.
                    listeners.put((String) args[0], args.length > 1 ? (RequestServer.RequestListener) args[1] : null);
                    return null;
                }));
        // Startup runs after both setters, with the recording proxy already in place.
        recordings.startup(context);
    }

    @After
    public void shutdown() {
        recordings.shutdown();
        database.shutdown();
        // Cleared so that the path does not leak into later tests in the same JVM.
        System.clearProperty("com.evleren.panel.path.modules");
    }

    @Test
    public void requestsCountAndPageTheRecordingsOfTheGivenExtensions() {
        recordings.addRecording(recording("a", "201", "300", 1000));
        recordings.addRecording(recording("b", "300", "201", 3000));
        recordings.addRecording(recording("c", "202", "300", 2000));
        Recording moved = recording("a", "201", "301", 4000);
        // Trace: a is 201→300 at 1000, b is 300→201 at 3000 and c is 202→300 at 2000; the update
        // moves a to 201→301 at 4000. Extension 201 appears in a and b, so the count is 2, which
        // also shows that the update replaced a rather than adding a row.
        recordings.updateRecording(moved);
        RequestServer.RequestListener listener = listeners.get("com.evleren.panel.server.core.recording.entity.request-core1");
        Set<Extension> extensions = Collections.singleton(new Extension("x", "201"));

        assertEquals(2, ((RecordingCountReply) listener.handleRequest(new RecordingCountRequest(extensions))).getCount());
        // Sorted by timeStamp DESC with offset 0 and size 1, the page holds only a, since its 4000
        // beats b's 3000. Its destination 301 shows that the updated row is returned.
        List<Recording> page = ((RecordingRefreshReply) listener.handleRequest(
                new RecordingRefreshRequest(extensions, "timeStamp DESC", 0, 1))).getRecordings();
        assertEquals(1, page.size());
        assertEquals("301", page.get(0).getDstExtension());
        assertEquals("name a", page.get(0).getCallerIdName());

        // Only c still has dstExtension 300 and agent "agent", so one of the three rows goes,
        // leaving 2. With c gone, source 202 counts 0.
        recordings.deleteRecordingsByField("dstExtension", "300", "agent");
        assertEquals(2, recordings.getRecordingCount());
        assertEquals(0, recordings.getRecordingCountByField("srcExtension", "202"));
    }

    /**
     * Every recording shares agent "agent" and directory "/rec"; the key alone sets the caller id
     * name, for example "name a".
     */
    private static Recording recording(String key, String src, String dst, long time) {
        Recording recording = new Recording();
        recording.setpKey(key);
        recording.setAgentIdentifier("agent");
        recording.setSrcExtension(src);
        recording.setDstExtension(dst);
        recording.setCallerIdName("name " + key);
        recording.setTimeStamp(time);
        recording.setDirectory("/rec");
        return recording;
    }
}
