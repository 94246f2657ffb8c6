package com.evleren.panel.lib.core.model;

/**
 * User and UserGroup implement this by returning their configuration id.
 */
public interface LivePermissionTarget {

    public static final String OWNED_PERMISSION_ID = "df41edec-2707-46eb-8b8f-146b01d9b29e";
    

    /**
     * Id to use for permission rules.
     */
    public String getPermissionId();
}
