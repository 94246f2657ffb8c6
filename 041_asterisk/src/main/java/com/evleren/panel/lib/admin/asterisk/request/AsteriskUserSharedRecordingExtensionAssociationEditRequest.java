/*
 * Like the extension association request, links a user to a collection of extension
 * configurations, here for shared recording, but both fields are final and there is no no-argument
 * constructor, so every instance has them assigned.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Collection;

public class AsteriskUserSharedRecordingExtensionAssociationEditRequest extends Request {

    private static final long serialVersionUID = 1L;

    private final UserConfiguration user;

    private final Collection<AsteriskExtensionConfiguration> extensions;

    /**
     * Null values are accepted as given; the collection is stored by reference, and
     * setUpdate(true) marks the request as an update.
     */
    public AsteriskUserSharedRecordingExtensionAssociationEditRequest(UserConfiguration user, Collection<AsteriskExtensionConfiguration> extensions) {
        this.user = user;
        this.extensions = extensions;
        setUpdate(true);
    }

    public UserConfiguration getUser() {
        return user;
    }

    public Collection<AsteriskExtensionConfiguration> getExtensions() {
        return extensions;
    }

}
