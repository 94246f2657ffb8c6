/*
 * Orders users by whether they have any login entries and asks for a re-sort when a user's login
 * collection passes through an empty or single-entry state.
 */
package com.evleren.panel.client.module.user.sort;

import com.evleren.panel.client.user.sort.AbstractUserSortType;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;

public class LoginUserSortType extends AbstractUserSortType implements
    CollectionChangeListener {
  private static final String LOGIN_LABEL = "com_evleren_panel_client_module_user_sort_LoginUserSortType_LoginLabel";
  private static final String LOGIN = "Login";

  @Override
  public String getName() {
    return LOGIN;
  }

  @Override
  public String getI18nKey() {
    return LOGIN_LABEL;
  }

  @Override
  public void addUser(User user) {
    // removeUser must detach under the same "userLogin" collection name for the listener to be
    // dropped.
    user.addCollectionChangeListener("userLogin", this);
  }

  @Override
  public void removeUser(User user) {
    user.removeCollectionChangeListener("userLogin", this);
  }

  @Override
  public int compare(User user1, User user2) {
    // Only emptiness counts, so users with one login and users with five compare as equal.
    boolean login1 = !user1.getUserLogins().values().isEmpty();
    boolean login2 = !user2.getUserLogins().values().isEmpty();
    // Logged-in users rank after logged-out ones: user1 with two logins against user2 with none
    // returns 1.
    if (login1 && !login2) {
      return 1;
    } else if (!login1 && login2) {
      return -1;
    } else {
      return 0;
    }
  }

  public void collectionChange(CollectionChangeEvent event) {
    // The size is read after the change, so 0 means the last login went away.
    int size = ((User) event.getSource()).getUserLogins().values().size();
    // Only a switch between logged in and logged out changes the order
    if ((size == 1) || (size == 0)) {
      fireUpdate();
    }
  }

}
