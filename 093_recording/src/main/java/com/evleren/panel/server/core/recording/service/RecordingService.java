/*
 * Declares the operations on a store of Recording objects: lookup by key, full and filtered
 * listings, paged queries with matching counts, single-record add, update and delete, deletion by
 * field, refresh and clearing, and a loading flag that callers can read and set.
 */
package com.evleren.panel.server.core.recording.service;

import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;

import java.util.List;
import java.util.Set;

public interface RecordingService {

    /**
     * Takes extensions as plain strings, whereas the paging and count methods take Extension
     * objects.
     */
    void refreshEvent(Set<String> extensions, boolean refresh);

    void clearDatabase();

    Recording getRecording(String recordingKey);

    List<Recording> getAllRecordings();

    /**
     * Pages by row offset (start) and row count, the same way getRecordingsByFieldPaged does.
     */
    List<Recording> getRecordingPage(Set<Extension> extensions, String order, int start, int count);

    List<Recording> getRecordingsByField(String fieldType, String value);

    List<Recording> getRecordingsByFieldPaged(String fieldType, String value, int start, int count);

    int getRecordingCount();

    int getRecordingCountByExtension(Set<Extension> extensionSet);

    int getRecordingCountByField(String fieldType, String value);

    void addRecording(Recording recording);

    void updateRecording(Recording recording);

    void deleteRecording(String recordingKey);

    public void deleteRecordingsByField(String fieldType, String value, String agentIdentifier);

    /**
     * Paired with setLoading, and implementations must hold the flag because an interface has no
     * instance fields.
     */
    boolean isLoading();

    void setLoading(boolean loading);


}
