/*
 * Holds a list of dashboard configurations and the one that is selected. Neither addDashboard nor
 * setSelected fires property change events, and setSelected does not check that the dashboard is
 * in the list.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkspaceConfiguration extends ModelObject
{
  private static final long serialVersionUID = 6784308820962039582L;

  /** the list of dashboards */
  private final List<DashboardConfiguration> dashboards = new CopyOnWriteArrayList<DashboardConfiguration>();

  /** the currently selected dashboard */
  private DashboardConfiguration selected;

  /**
   * Appends without checks, so duplicates and null entries are kept; because the list copies on
   * write, iterators taken earlier keep their snapshot.
   */
  public void addDashboard(final DashboardConfiguration configuration)
  {
    dashboards.add(configuration);
  }

  /**
   * @return the dashboards
   */
  public List<DashboardConfiguration> getDashboards()
  {
    // Returns the live list, so a caller's additions or removals change this configuration
    // directly.
    return dashboards;
  }

  /**
   * @return the selected
   */
  public DashboardConfiguration getSelected()
  {
    return selected;
  }

  /**
   * @param selected
   *          the selected dashboard
   */
  public void setSelected(DashboardConfiguration selected)
  {
    this.selected = selected;
  }
}
