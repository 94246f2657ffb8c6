package com.evleren.panel.server.core.recording.impl;

import com.evleren.panel.lib.pbx.model.Recording;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface RecordingMapper 
{
    void createTable();
    void dropTable();

    /**
     * Get the recording that maps to the provided primary key.
     * @param pKey
     * @return recording
     */
    Recording getRecording(String pKey);

    /**
     * Get all recordings in the database.
     * @return list of all recordings
     */
    List<Recording> getAllRecordings();

    /**
     * Get a page of recordings from the database that fall under the provided extensions
     * and order, with the limits of start and count
     * 
     * @param extensions
     * @param order
     * @param start
     * @param count
     * @return list of recordings
     */
    List<Recording> getRecordingPage(@Param("extensions") String extensions, @Param("order") String order, @Param("start") int start, @Param("count") int count);

    /**
     * Get all recordings that fall under the provided field and value.
     * @param field
     * @param value
     * @return list of recordings
     */
    List<Recording> getRecordingsByField(@Param("field") String field, @Param("value") String value);
    List<Recording> getRecordingsByFieldPaged(@Param("field") String field, @Param("value")String value, @Param("start") int start, @Param("count") int count);

    /**
     * Get the total number of recordings in the database.
     * @return count
     */
    int getRecordingCount();

    /**
     * Get the total number of recordings under the provided extensions.
     * @param extensions
     * @return count
     */
    int getRecordingCountByExtension(@Param("extensions") String extensions);

    /**
     * Get the total number of recordings under the provided field and value.
     * @param field
     * @param value
     * @return count.
     */
    int getRecordingCountByField(@Param("field") String field, @Param("value") String value);

    /**
     * Add the provided recording to the database.
     * @param recording
     */
    void addRecording(Recording recording);

    /**
     * Update the provided recording in the database.
     * @param recording
     */
    void updateRecording(Recording recording);

    /**
     * Delete the recording that corresponds to the provided primary key.
     * @param pKey
     */
    void deleteRecording(String pKey);

    /**
     * Delete recordings by the provided field/value and agent identifier.
     * @param field
     * @param value
     * @param agentIdentifier
     */
    void deleteRecordingsByField(@Param("field") String field, @Param("value") String value, @Param("agentIdentifier") String agentIdentifier);
}
