/*
 * Declares the client-module contract for dashboards: reading and opening the selected
 * PortalDashboard, finding placed widgets by name (optionally within one area), and a save() call
 * that DashboardWidget.onSettingsSave invokes.
 */
package com.evleren.panel.client.dashboard;

import com.evleren.panel.client.module.ViewClientModule;

import java.util.Set;

public interface DashboardClientModule extends ViewClientModule {

    public static final String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.dashboard";

    public PortalDashboard getSelectedDashboard();

    public void openDashboard(PortalDashboard dashboard);

    public Set<DashboardWidget> getWidgetsByName(String name);

    public Set<DashboardWidget> getWidgetsByName(PortalDashboard.Area area, String name);

    public void save();

}
