/*
 * Anything that can supply the string used to dial it.
 */
package com.evleren.panel.lib.pbx.model;

public interface CallDestination
{
    public String getDialString();
}
