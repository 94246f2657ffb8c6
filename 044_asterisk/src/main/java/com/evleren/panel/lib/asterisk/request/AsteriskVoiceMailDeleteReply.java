/*
 * A Reply with no fields of its own, built either empty or from an exception passed straight to
 * the superclass.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class AsteriskVoiceMailDeleteReply extends Reply {

    private static final long serialVersionUID = 1L;

    public AsteriskVoiceMailDeleteReply() {
        super();
    }

    public AsteriskVoiceMailDeleteReply(Exception exception) {
        super(exception);
    }
}
