package com.evleren.panel.server.ipfilter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

/**
 * Sends requests over loopback through a Jetty guarded by the handler.
 */
public class IpAccessHandlerTest {

    @Test
    public void addressOutsideTheWhiteListIsForbidden() throws Exception {
        assertEquals(403, status(new String[] { "10.0.0.0/8" }, new String[0]));
    }

    @Test
    public void blackListOverridesTheWhiteList() throws Exception {
        assertEquals(403, status(new String[] { "127.0.0.0/8" }, new String[] { "127.0.0.1" }));
    }

    @Test
    public void whiteListedAddressPasses() throws Exception {
        assertEquals(200, status(new String[] { "127.0.0.0/8" }, new String[] { "10.0.0.1" }));
    }

    private static int status(String[] whiteList, String[] blackList) throws Exception {
        Server jetty = new Server();
        org.eclipse.jetty.server.nio.SelectChannelConnector connector = new org.eclipse.jetty.server.nio.SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which `getLocalPort` reads back after `start`.
        connector.setPort(0);
        jetty.setConnectors(new Connector[] { connector });
        IpAccessHandler handler = new IpAccessHandler(whiteList, blackList);
        handler.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setStatus(200);
                baseRequest.setHandled(true);
            }
        });
        jetty.setHandler(handler);
        jetty.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/").openConnection();
            return connection.getResponseCode();
        } finally {
            // The server is stopped in `finally`, so the port is released even if the request
            // throws.
            jetty.stop();
        }
    }
}
