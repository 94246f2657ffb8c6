/*
 * Contract for objects that can receive permissions, each giving an id and a display name.
 */
package com.evleren.panel.lib.admin.model;

public interface PermissionTarget {

    public static final String SELF = "df41edec-2707-46eb-8b8f-146b01d9b29e";
    
    String getPermissionId();

    String getPermissionDisplayName();
}
