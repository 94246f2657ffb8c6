/*
 * Holds one file name for a request; the name is fixed when the object is built and can only be
 * read back.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Request;

public class AsteriskRecordingDeleteRequest extends Request {

    private static final long serialVersionUID = 1L;

    private final String fileName;

    public AsteriskRecordingDeleteRequest(String fileName) {
        super();
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
