/*
 * Reply to a VM agent configuration edit with no payload, holding only an optional exception given
 * to Reply.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class EditAsteriskVMAgentConfigReply extends Reply {
    
    private static final long serialVersionUID = 1L;

    public EditAsteriskVMAgentConfigReply() {
    }

    public EditAsteriskVMAgentConfigReply(Exception exception) {
        super(exception);
    }

}
