/*
 * A Reply that reports a single boolean flag, or else an exception that is passed to the Reply
 * superclass.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Reply;

public class FreePBXOneTouchRecordReply extends Reply {

    private static final long serialVersionUID = 1L;

    /**
     * The default is false, so replies built with the no-argument or the exception constructor
     * both report false from isFoundScript.
     */
    private boolean foundScript = false;

    public FreePBXOneTouchRecordReply() {
        super();
    }

    public FreePBXOneTouchRecordReply(boolean foundScript) {
        super();
        this.foundScript = foundScript;
    }

    public FreePBXOneTouchRecordReply(Exception exception) {
        super(exception);
    }

    public boolean isFoundScript() {
        return this.foundScript;
    }

    public void setFoundScript(boolean foundScript) {
        this.foundScript = foundScript;
    }
}
