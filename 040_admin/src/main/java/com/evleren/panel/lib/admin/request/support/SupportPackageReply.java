/*
 * Reply that reports whether a support package was built and where its file lies. The success
 * constructor fills both fields. The exception constructor leaves them at false and null, so check
 * isPackageCreated before using the path.
 */
package com.evleren.panel.lib.admin.request.support;

import com.evleren.panel.lib.communication.request.Reply;

public class SupportPackageReply extends Reply {

    private static final long serialVersionUID = 936248710311721152L;

    private boolean packageCreated = false;
    private String packageFilePath;

    public SupportPackageReply(boolean packageCreated, String packageFilePath) {
        this.packageCreated = packageCreated;
        this.packageFilePath = packageFilePath;
    }

    public SupportPackageReply(Exception e) {
        super(e);
    }

    public boolean isPackageCreated() {
        return packageCreated;
    }

    public String getPackageFilePath() {
        return packageFilePath;
    }

}
