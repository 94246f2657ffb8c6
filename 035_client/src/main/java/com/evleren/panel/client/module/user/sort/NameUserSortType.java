/*
 * Sorts users by displayed name in descending order and requests a re-sort whenever a name-related
 * property of a watched user changes.
 */
package com.evleren.panel.client.module.user.sort;

import com.evleren.panel.client.user.sort.AbstractUserSortType;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class NameUserSortType extends AbstractUserSortType implements
    PropertyChangeListener {
  private static final String NAME = "Name";
  private static final String NAME_LABEL = "com_evleren_panel_client_module_user_sort_NameUserSortType_NameLabel";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getI18nKey() {
    return NAME_LABEL;
  }

  @Override
  public void addUser(User user) {
    // Registers for every property, which is why propertyChange filters by name.
    user.addPropertyChangeListener(this);
  }

  @Override
  public void removeUser(User user) {
    user.removePropertyChangeListener(this);
  }

  @Override
  public int compare(User user1, User user2) {
    // Arguments are swapped, so the order is descending: with user1 "Anna" and user2 "Bob",
    // "Bob".compareTo("Anna") is positive and Anna sorts after Bob. String.compareTo is
    // case-sensitive.
    return user2.getDisplayedName().compareTo(user1.getDisplayedName());
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String propertyName = evt.getPropertyName();
    if (propertyName.equals("firstName") || propertyName.equals("lastName")
        || propertyName.equals("userName")) {
      fireUpdate();
    }
  }

}
