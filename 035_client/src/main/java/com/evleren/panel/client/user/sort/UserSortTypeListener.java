/*
 * Receives sort types as a provider registers or unregisters them.
 */
package com.evleren.panel.client.user.sort;

public interface UserSortTypeListener {

    void userSortTypeRegistered(UserSortType userSortType);

    void userSortTypeUnregistered(UserSortType userSortType);
}
