/*
 * Carries the id of an extension for a given PBX user; the id is read from an Extension at
 * construction or through setExtension.
 */
package com.evleren.panel.lib.pbx.user;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;

public class SetUserDefaultExtensionRequest extends PbxUserRequest {
    private static final long serialVersionUID = 830711817756324206L;

    private String extensionId;

    public SetUserDefaultExtensionRequest() {
    }

    public SetUserDefaultExtensionRequest(User user, Extension extension) {
        super(user);
        // A null extension throws NullPointerException here, since getId is called without a
        // check.
        this.extensionId = extension.getId();
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtension(Extension extension) {
        this.extensionId = extension.getId();
    }
}
