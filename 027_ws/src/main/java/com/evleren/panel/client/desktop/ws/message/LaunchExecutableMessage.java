/*
 * Bean for a launchExecutable message, pairing the fixed message name with an arguments string
 * that the caller sets.
 */
package com.evleren.panel.client.desktop.ws.message;

public class LaunchExecutableMessage {

    private static final String message = "launchExecutable";
    private String arguments;

    public String getMessage() {
        return message;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }
}
