/*
 * Callback interface whose single method receives the LicenseBindReply when a bind dialog
 * completes.
 */
package com.evleren.panel.admin.ui.license;

import com.evleren.panel.lib.admin.request.license.LicenseBindReply;

public interface ILicenseBindDialogListener {
    public void bindDialogComplete(LicenseBindReply reply);
}
