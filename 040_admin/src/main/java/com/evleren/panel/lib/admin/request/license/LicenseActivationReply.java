/*
 * Reports the outcome of a license activation. The no-argument constructor marks success, while
 * the message and exception constructors leave the success flag at false.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.communication.request.Reply;

public class LicenseActivationReply extends Reply {

    private boolean successful = false;

    /**
     * The bind details start as null and are filled in only through their setters after
     * construction.
     */
    private String bindEmail;
    private String bindName;
    private String message;

    private static final long serialVersionUID = 1L;


    public LicenseActivationReply() {
        successful = true;
    }

    /**
     * A reply built with only a message is not successful, because the successful flag keeps its
     * false default.
     */
    public LicenseActivationReply(String message) {
        this.message = message;
    }

    public LicenseActivationReply(Exception exception) {
        super(exception);
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getBindEmail() {
        return bindEmail;
    }

    public void setBindEmail(String bindEmail) {
        this.bindEmail = bindEmail;
    }

    public String getBindName() {
        return bindName;
    }

    public void setBindName(String bindName) {
        this.bindName = bindName;
    }

}
