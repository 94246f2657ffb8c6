/*
 * A Reply that carries no data of its own; one constructor leaves it empty and the other passes an
 * exception to the Reply superclass.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskVoiceMailForwardReply extends Reply {

    private static final long serialVersionUID = 1L;

    public AsteriskVoiceMailForwardReply() {
        super();
    }

    public AsteriskVoiceMailForwardReply(Exception exception) {
        super(exception);
    }
}
