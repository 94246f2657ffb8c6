/*
 * Contract for storing call history records, querying them by one or several extensions or by
 * source caller id, and registering listeners to be told about new records.
 */
package com.evleren.panel.lib.pbx.service.callhistory;

import com.evleren.panel.lib.pbx.model.CallHistoryRecord;

import java.util.List;

public interface CallHistoryService
{

    void addCallHistoryListener(CallHistoryListener listener);

    void removeCallHistoryListener(CallHistoryListener listener);

    void addCallHistoryRecord(CallHistoryRecord callHistoryRecord);

    List<CallHistoryRecord> getNByExtension(String extensionUUID, int History, int limit);

    List<CallHistoryRecord> getNByExtensions(String[] extensionIds, int History, int limit);

    CallHistoryRecord getLastBySource(String sourceCallerId);
}
