/*
 * Source of sort types for registered listeners; the manager supplies the owning UI under
 * PROPERTY_APP.
 */
package com.evleren.panel.client.user.sort;

public interface UserSortTypeProvider {
    String PROPERTY_APP = "app"; //$NON-NLS-1$

    void registerUserSortTypeListener(UserSortTypeListener listener);

    void unregisterUserSortTypeListener(UserSortTypeListener listener);
}
