package com.evleren.panel.server.core.recording.service;

import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;

import java.util.List;
import java.util.Set;

public interface RecordingService {

    void refreshEvent(Set<String> uuidSet, boolean maskingActive);

    void clearDatabase();

    Recording getRecording(String recordingKey);

    List<Recording> getAllRecordings();

    /**
     * Pages by row limit and offset, while getRecordingsByFieldPaged takes a page number and page
     * size, so callers switching between them must convert one form into the other.
     */
    List<Recording> getRecordingPage(Set<Extension> extensionSet, String maskingRule, int limit, int offset);

    List<Recording> getRecordingsByField(String fieldType, String value);

    List<Recording> getRecordingsByFieldPaged(String fieldType, String value, int page, int pageSize);

    int getRecordingCount();

    int getRecordingCountByExtension(Set<Extension> extensionSet);

    int getRecordingCountByField(String fieldType, String value);

    void addRecording(Recording recording);

    void updateRecording(Recording recording);

    void deleteRecording(String recordingKey);

    public void deleteRecordingsByField(String fieldType, String value, String paramExtra);

    boolean isLoading();

    /**
     * The loading flag can be set by any caller through this interface, so isLoading reports
     * whatever was last set here.
     */
    void setLoading(boolean loading);


}
