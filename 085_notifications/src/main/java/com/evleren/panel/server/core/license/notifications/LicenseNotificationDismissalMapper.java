/*
 * MyBatis mapper for the dismissal table: creates it, clears rows for one administrator config id
 * or all, inserts a dismissal, and reads one id's rows or every row.
 */
package com.evleren.panel.server.core.license.notifications;

import com.evleren.panel.lib.core.model.LicenseNotificationDismissal;

import java.util.List;

public interface LicenseNotificationDismissalMapper {

    public void createTable();

    public void clearAll();

    public void clear(String administratorConfigId);

    public void add(LicenseNotificationDismissal model);

    public List<LicenseNotificationDismissal> getAll();

    public List<LicenseNotificationDismissal> get(String administratorConfigId);
}
