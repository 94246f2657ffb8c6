/*
 * Callback interface told about a new call history record through a single method.
 */
package com.evleren.panel.lib.pbx.service.callhistory;

import com.evleren.panel.lib.pbx.model.CallHistoryRecord;

public interface CallHistoryListener
{

    void newCallHistoryRecord(CallHistoryRecord callHistoryRecord);

}
