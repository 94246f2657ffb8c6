package com.evleren.panel.server.license;

/**
 * Marker interface.
 */
public interface LicenseMarker 
{

}
