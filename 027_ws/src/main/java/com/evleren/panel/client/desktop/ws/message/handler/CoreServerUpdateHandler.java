/*
 * Requires a coreServerSlug property and, when its text is non-empty, reports the client as
 * connected to that server through the socket's fireClientConnected.
 */
package com.evleren.panel.client.desktop.ws.message.handler;

import com.evleren.panel.client.desktop.ws.DesktopClientWebsocket;

import org.codehaus.jackson.JsonNode;

public class CoreServerUpdateHandler extends JsonMessageHandlerImpl implements JsonMessageHandler {

    public static final String CORE_SERVER_SLUG_PROPERTY_NAME = "coreServerSlug";

    public CoreServerUpdateHandler() {
        super(new String[]{CORE_SERVER_SLUG_PROPERTY_NAME});
    }
    
    @Override
    public void handle(final DesktopClientWebsocket desktopClientWebsocket, final JsonNode message) throws Exception {

        final String coreServerName = message.get(CORE_SERVER_SLUG_PROPERTY_NAME).asText();

        // An empty slug fires nothing, so listeners hear only of connections that name a server.
        if (coreServerName != null && ! coreServerName.isEmpty())
        	desktopClientWebsocket.fireClientConnected(coreServerName);
        
    }
    
}
