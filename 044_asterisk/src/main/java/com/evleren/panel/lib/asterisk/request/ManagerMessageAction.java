/*
 * An Action that bundles a server hash string with an asteriskjava ManagerAction. Both fields can
 * be given in the constructor or set later through the setters. Both stay null under the
 * no-argument constructor.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Action;

import org.asteriskjava.manager.action.ManagerAction;

public class ManagerMessageAction extends Action {

    private String asteriskServerHash;

    private ManagerAction managerAction;

    private static final long serialVersionUID = 1L;

    public ManagerMessageAction() {
        super();
    }

    /**
     * The parameter order is hash first and action second, the same as ManagerMessageRequest; the
     * order of the two assignments has no effect.
     */
    public ManagerMessageAction(String asteriskServerHash, ManagerAction managerAction) {
        super();
        this.managerAction = managerAction;
        this.asteriskServerHash = asteriskServerHash;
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
}
