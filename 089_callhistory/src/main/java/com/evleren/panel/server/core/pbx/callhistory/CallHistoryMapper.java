/*
 * MyBatis mapper interface that the manager registers with the database service and obtains per
 * session; its @Param names let the bound statements refer to the extension, extensions and source
 * arguments.
 */
package com.evleren.panel.server.core.pbx.callhistory;

import com.evleren.panel.lib.pbx.model.CallHistoryRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallHistoryMapper {
    void createTable();

    int countAll();
    
    
    void add(CallHistoryRecord callHistoryRecord);
    
    List<CallHistoryRecord> getByExtension(@Param("extension") String extension);

    List<CallHistoryRecord> getByExtensions(@Param("extensions") String[] extensions);

    CallHistoryRecord getLastBySource(@Param("source") String source);
}
