/*
 * Contract for a handler of one kind of JSON message from a desktop client: validate checks the
 * message, and handle applies it to the socket.
 */
package com.evleren.panel.client.desktop.ws.message.handler;

import com.evleren.panel.client.desktop.ws.DesktopClientWebsocket;

import org.codehaus.jackson.JsonNode;

public interface JsonMessageHandler {

	public void validate(DesktopClientWebsocket desktopClientWebsocket, JsonNode message) throws Exception;

	public void handle(DesktopClientWebsocket desktopClientWebsocket, JsonNode message) throws Exception;

}
