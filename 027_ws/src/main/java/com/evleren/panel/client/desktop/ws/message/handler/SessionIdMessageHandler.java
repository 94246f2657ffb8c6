/*
 * Identifies a client: clientId and sessionId must both be present and parse as UUIDs, then handle
 * stores the session id on the socket and the client id as a property read by
 * WebsocketServiceImpl.getClientId.
 */
package com.evleren.panel.client.desktop.ws.message.handler;

import com.evleren.panel.client.desktop.ws.DesktopClientWebsocket;

import java.util.UUID;

import org.codehaus.jackson.JsonNode;

public class SessionIdMessageHandler extends JsonMessageHandlerImpl implements JsonMessageHandler {

    public static final String CLIENT_ID_PROPERTY_NAME = "clientId";
    public static final String SESSION_ID_PROPERTY_NAME = "sessionId";

    public SessionIdMessageHandler() {
        super(new String[]{CLIENT_ID_PROPERTY_NAME, SESSION_ID_PROPERTY_NAME});
    }
    
    @Override
    public void validate(DesktopClientWebsocket desktopClientWebsocket, JsonNode message) throws Exception {
        // Presence check first, so the get calls below cannot return null.
        super.validate(desktopClientWebsocket, message);
        // Parsed only as a check: a malformed value makes UUID.fromString throw
        // IllegalArgumentException, and the result is discarded.
        UUID.fromString(message.get(SESSION_ID_PROPERTY_NAME).asText());
        UUID.fromString(message.get(CLIENT_ID_PROPERTY_NAME).asText());
    }

    @Override
    public void handle(final DesktopClientWebsocket desktopClientWebsocket, final JsonNode message) throws Exception {
    	
        desktopClientWebsocket.setSessionId(message.get(SESSION_ID_PROPERTY_NAME).asText());
        desktopClientWebsocket.setProperty(CLIENT_ID_PROPERTY_NAME, message.get(CLIENT_ID_PROPERTY_NAME).asText());
    }
    
}
