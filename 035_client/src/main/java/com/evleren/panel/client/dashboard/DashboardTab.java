/*
 * Declares DashboardTab, an empty marker interface with no methods.
 */
package com.evleren.panel.client.dashboard;

public interface DashboardTab {
}
