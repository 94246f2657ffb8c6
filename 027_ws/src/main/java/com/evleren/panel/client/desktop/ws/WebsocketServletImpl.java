/*
 * Jetty websocket servlet mounted at /ws; registering DesktopClientWebsocket makes the factory
 * create one instance of it for each upgraded connection.
 */
package com.evleren.panel.client.desktop.ws;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class WebsocketServletImpl extends WebSocketServlet {

    private static final long serialVersionUID = -6728931892521927478L;

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.register(DesktopClientWebsocket.class);
    }
}
