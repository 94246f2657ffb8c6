package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.communication.request.Request;

/**
 * Asks a recording agent to run the FreePBX one touch record script for one channel.
 */
public class FreePBXOneTouchRecordRequest extends Request {

    private static final long serialVersionUID = 1L;

    private String channelName;

    public FreePBXOneTouchRecordRequest() {
    }

    public FreePBXOneTouchRecordRequest(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }
}
