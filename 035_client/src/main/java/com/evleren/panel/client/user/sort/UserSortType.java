/*
 * Contract for a named user ordering with an i18n key: it tracks added and removed users, compares
 * pairs, and holds update listeners.
 */
package com.evleren.panel.client.user.sort;

import com.evleren.panel.lib.core.model.User;

public interface UserSortType {

    String getName();

    String getI18nKey();

    void addUser(User user);

    void removeUser(User user);

    int compare(User a, User b);

    void addUserSortTypeUpdateListener(final UserSortTypeUpdateListener listener);

    void removeUserSortTypeUpdateListener(final UserSortTypeUpdateListener listener);
}
