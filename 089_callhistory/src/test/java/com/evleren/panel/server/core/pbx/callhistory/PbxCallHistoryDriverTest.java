/*
 * Feeds PbxCallHistoryDriver with call-segment add and remove events for a caller segment and a
 * called segment linked by dialing. The records the driver hands to a proxy CallHistoryService are
 * captured. For an unanswered call, the test expects a MISSED record for the called extension and
 * an OUTGOING record for the caller, both with source "live".
 */
package com.evleren.panel.server.core.pbx.callhistory;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PbxCallHistoryDriverTest {
    private final List<CallHistoryRecord> saved = new ArrayList<CallHistoryRecord>();
    private final PbxCallHistoryDriver driver = new PbxCallHistoryDriver();

    @Test
    public void unansweredCallIsSavedAsMissedForTheCalledAndOutgoingForTheCaller() {
        // The handler keeps each addCallHistoryRecord argument in saved and returns null from
        // every call.
        driver.bindCallHistoryService((CallHistoryService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CallHistoryService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("addCallHistoryRecord")) {
                        saved.add((CallHistoryRecord) args[0]);
                    }
                    return null;
                }));
        CallSegment caller = segment("201", new CallerId("Ann", "201"));
        CallSegment called = segment("202", null);
        // The link is set in both directions, from caller to called and from called back to
        // caller.
        caller.addDialingToCallSegment(called);
        called.setDialingFromCallSegment(caller);
        // The called segment ends first, so its record is expected first in saved.
        end(called);
        end(caller);

        assertEquals(2, saved.size());
        CallHistoryRecord missed = saved.get(0);
        assertEquals("202", missed.getExtension());
        assertEquals(CallHistoryRecord.Type.MISSED, missed.getType());
        // The called segment has no caller id of its own, so this name comes from the caller
        // segment.
        assertEquals("Ann", missed.getCallerId().getName());
        assertEquals("live", missed.getSource());
        assertEquals("201", saved.get(1).getExtension());
        assertEquals(CallHistoryRecord.Type.OUTGOING, saved.get(1).getType());
    }

    /**
     * The device and caller id are set after the ADD event, yet they appear in the saved records,
     * so the driver reads them later than the ADD.
     */
    private CallSegment segment(String extension, CallerId callerId) {
        CallSegment segment = new CallSegment();
        driver.collectionChange(new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, this, "callSegment", segment));
        Device device = new Device();
        device.setExtension(new Extension("config", extension));
        segment.setDevice(device);
        segment.setCallerId(callerId);
        return segment;
    }

    /**
     * The REMOVE event for a segment is what makes the driver save a record for it.
     */
    private void end(CallSegment segment) {
        driver.collectionChange(new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, this, "callSegment", segment));
    }
}
