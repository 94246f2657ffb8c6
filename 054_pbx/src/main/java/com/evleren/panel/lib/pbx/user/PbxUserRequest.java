/*
 * Request for PBX user operations; it adds no state and passes a given user straight to the
 * PermissibleRequest constructor.
 */
package com.evleren.panel.lib.pbx.user;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;

public class PbxUserRequest extends PermissibleRequest {
    private static final long serialVersionUID = -8166163560795739426L;

    public PbxUserRequest() {
    }

    public PbxUserRequest(User user) {
        super(user);
    }
}
