/*
 * Called with the sort type that fired an update, such as through fireUpdate.
 */
package com.evleren.panel.client.user.sort;

public interface UserSortTypeUpdateListener {

    void updateSort(UserSortType userSortType);
}
