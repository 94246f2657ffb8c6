/*
 * A Request that carries a server hash string and an asteriskjava ManagerAction, with a getter and
 * a setter for each and a toString that prints both. The constructor's second parameter, named
 * managerMessage, is stored in the managerAction field.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Request;

import org.asteriskjava.manager.action.ManagerAction;

public class ManagerMessageRequest extends Request {

    private String asteriskServerHash;

    private ManagerAction managerAction;

    private static final long serialVersionUID = 1L;

    public ManagerMessageRequest() {
        super();
    }

    /**
     * The parameter order is hash first, then action; the no-argument constructor leaves both
     * fields null.
     */
    public ManagerMessageRequest(String asteriskServerHash, ManagerAction managerMessage) {
        super();
        this.asteriskServerHash = asteriskServerHash;
        this.managerAction = managerMessage;
    }

    public String getAsteriskServerHash() {
        return this.asteriskServerHash;
    }

    public void setAsteriskServerHash(String asteriskServerHash) {
        this.asteriskServerHash = asteriskServerHash;
    }

    public ManagerAction getManagerAction() {
        return this.managerAction;
    }

    public void setManagerAction(ManagerAction managerAction) {
        this.managerAction = managerAction;
    }

    /**
     * Prints both fields in a fixed bracket format; for example, hash abc with a null action gives
     * ManagerMessageRequest [asteriskServerHash=abc, managerAction=null], and a non-null action
     * prints through its own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ManagerMessageRequest [asteriskServerHash=");
        builder.append(this.asteriskServerHash);
        builder.append(", managerAction=");
        builder.append(this.managerAction);
        builder.append("]");
        return builder.toString();
    }
}
