/*
 * Base handler whose validate throws JSONException for the first required property, named at
 * construction, that the message lacks; an empty list always passes.
 */
package com.evleren.panel.client.desktop.ws.message.handler;

import com.evleren.panel.client.desktop.ws.DesktopClientWebsocket;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;

public abstract class JsonMessageHandlerImpl implements JsonMessageHandler {

    protected final String[] jsonProperties;

    protected JsonMessageHandlerImpl(String[] jsonProperties) {
        this.jsonProperties = jsonProperties;
    }

    @Override
    public void validate(DesktopClientWebsocket desktopClientWebsocket, JsonNode message) throws Exception {

        for (String jsonProperty : this.jsonProperties) {
        	
            // Jackson's get returns null only for an absent field; a field set to JSON null yields
            // a null node and passes this check.
            if (message.get(jsonProperty) == null) {
                throw new JSONException("Expected property " + jsonProperty + " was not found in the message");
            }
            
        }
    }
}
