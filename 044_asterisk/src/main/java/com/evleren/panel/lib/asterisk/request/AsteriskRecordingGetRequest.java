/*
 * A Request subclass that adds no fields or methods of its own.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Request;

public class AsteriskRecordingGetRequest extends Request {

    private static final long serialVersionUID = 1L;

}
