/*
 * Requires a formatString property and copies its text onto the socket, where
 * WebsocketServiceImpl.getBinaryArgumentFormatString reads it back.
 */
package com.evleren.panel.client.desktop.ws.message.handler;

import com.evleren.panel.client.desktop.ws.DesktopClientWebsocket;

import org.codehaus.jackson.JsonNode;

public class BinaryFormatMessageHandler extends JsonMessageHandlerImpl implements JsonMessageHandler {

    public static final String FORMAT_STRING_PROPERTY_NAME = "formatString";

    public BinaryFormatMessageHandler() {
        super(new String[]{FORMAT_STRING_PROPERTY_NAME});
    }
    
    @Override
    public void handle(final DesktopClientWebsocket desktopClientWebsocket, final JsonNode message) throws Exception {
    	
        // Relies on validate having run first, since without it a missing property makes get
        // return null and this line throw.
        desktopClientWebsocket.setProperty(FORMAT_STRING_PROPERTY_NAME, message.get(FORMAT_STRING_PROPERTY_NAME).asText());
    }
}
