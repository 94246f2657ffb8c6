/*
 * Payload-free bean carrying only the fixed coreServerRequired message name.
 */
package com.evleren.panel.client.desktop.ws.message;

public class CoreServerRequiredMessage {

    private static String message = "coreServerRequired";

    public String getMessage() {
        return message;
    }
}
