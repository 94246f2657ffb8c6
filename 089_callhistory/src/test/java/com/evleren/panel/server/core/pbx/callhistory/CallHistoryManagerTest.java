/*
 * Runs CallHistoryManager over a real database started in temporary folders. The test stores three
 * records for two extensions and two sources, then checks what listeners hear, page order and
 * bounds, how fields are read back, and the last record for a source.
 */
package com.evleren.panel.server.core.pbx.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class CallHistoryManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();
    private final CallHistoryManager manager = new CallHistoryManager();

    @Before
    public void startup() throws Exception {
        System.setProperty("com.evleren.panel.path.modules", folder.newFolder("modules", "framework").getParent());
        String configPath = folder.newFolder("config").getAbsolutePath();
        // The handler ignores the method name and answers every call from the first argument. It
        // returns configPath for the config path key and "core1" for anything else. The
        // ComponentContext proxy returns this bundle context from every call.
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? configPath : "core1");
        database.startup((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext));
        // Bound after the database has started, so the manager's first calls meet an open
        // database.
        manager.bindMybatisDatabaseService(database);
    }

    @After
    public void shutdown() {
        database.shutdown();
        System.clearProperty("com.evleren.panel.path.modules");
    }

    @Test
    public void storedRecordsAreReadBackNewestFirstAndHeardByListeners() {
        List<CallHistoryRecord> heard = new ArrayList<CallHistoryRecord>();
        // The listener receives each record as it is added. The id it sees is later compared with
        // the id read back from the database.
        manager.addCallHistoryListener(heard::add);
        manager.addCallHistoryRecord(record("201", 1000, "live", new CallerId("Ann", "300")));
        manager.addCallHistoryRecord(record("201", 3000, "cdr", null));
        manager.addCallHistoryRecord(record("202", 2000, "live", new CallerId("Bob", "301")));

        assertEquals(3, heard.size());
        // Extension 201 has records at times 1000 and 3000. Newest first puts 3000 at index 0 and
        // the first added record at index 1.
        List<CallHistoryRecord> page = manager.getNByExtension("201", 0, 10);
        assertEquals(2, page.size());
        assertEquals(3000, page.get(0).getDateAndTime());
        CallHistoryRecord first = page.get(1);
        assertEquals(heard.get(0).getId(), first.getId());
        assertEquals(CallHistoryRecord.Type.MISSED, first.getType());
        assertEquals(5, first.getDuration());
        assertEquals("Ann", first.getCallerId().getName());
        assertEquals("300", first.getCallerId().getNumber());

        // Pages clamp to what is stored; a start past the end gives an empty page.
        assertEquals(2, manager.getNByExtensions(new String[] { "201", "202" }, 1, 10).size());
        // An empty extension array gives an empty page.
        assertEquals(0, manager.getNByExtensions(new String[0], 0, 10).size());
        // Only two records exist for extension 201, so start 5 is past the end.
        assertTrue(manager.getNByExtension("201", 5, 10).isEmpty());
        // The "live" records are at 1000 and 2000. The 3000 record comes from "cdr", so the last
        // live record is the one at 2000.
        assertEquals(2000, manager.getLastBySource("live").getDateAndTime());
    }

    /**
     * Every test record is MISSED with duration 5, so the read-back check can compare fixed
     * values.
     */
    private static CallHistoryRecord record(String extension, long time, String source, CallerId callerId) {
        CallHistoryRecord record = new CallHistoryRecord();
        record.setExtension(extension);
        record.setDateAndTime(time);
        record.setSource(source);
        record.setType(CallHistoryRecord.Type.MISSED);
        record.setDuration(5);
        record.setCallerId(callerId);
        return record;
    }
}
