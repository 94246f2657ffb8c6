/*
 * Sorts users by the name of their status in descending order and requests a re-sort on each
 * "userStatus" change of a watched user.
 */
package com.evleren.panel.client.module.user.sort;

import com.evleren.panel.client.user.sort.AbstractUserSortType;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class StatusUserSortType extends AbstractUserSortType implements
    PropertyChangeListener {
  private static final String STATUS = "Status";
  private static final String STATUS_LABEL = "com_evleren_panel_client_module_user_sort_StatusUserSortType_StatusLabel";

  @Override
  public String getName() {
    return STATUS;
  }

  @Override
  public String getI18nKey() {
    return STATUS_LABEL;
  }

  @Override
  public void addUser(User user) {
    // Registration is limited to "userStatus", so propertyChange needs no filter of its own.
    user.addPropertyChangeListener("userStatus", this);
  }

  @Override
  public void removeUser(User user) {
    user.removePropertyChangeListener("userStatus", this);
  }

  @Override
  public int compare(User user1, User user2) {
    String s1 = user1.getUserStatus().getName();
    String s2 = user2.getUserStatus().getName();
    // Compares status names as strings, swapped for descending order, so the order is alphabetical
    // and not any ranking the statuses may have.
    return s2.compareTo(s1);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    fireUpdate();
  }

}
