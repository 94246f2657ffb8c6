/*
 * Jetty websocket servlet whose factory creates a WebsocketEventSession for each connection to the
 * path it is registered at.
 */
package com.evleren.panel.ws.event;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class WebsocketEventServlet extends WebSocketServlet {

    private static final long serialVersionUID = -6728931892521927478L;

    @Override
    public void configure(final WebSocketServletFactory factory) {
        factory.register(WebsocketEventSession.class);
    }
}
