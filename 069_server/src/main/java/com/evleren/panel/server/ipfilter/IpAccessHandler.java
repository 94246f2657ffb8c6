/*
 * Filters incoming Jetty requests by the client's remote IP address before they reach the wrapped
 * handler. The two-array constructor turns each configured entry into an IpRange once, and handle
 * tests the remote address against the white list and then against the black list. A request goes
 * on only if the white list is empty or has a match and no black-list entry matches. Otherwise it
 * gets a 403 and is marked handled.
 */
package com.evleren.panel.server.ipfilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IpAccessHandler extends HandlerWrapper {

	/**
	 * Keyed by the configured string, so a repeated entry leaves one range; the values are IpRange
	 * objects.
	 */
	@SuppressWarnings("unchecked")
	private Map whiteList = new HashMap();

	@SuppressWarnings("unchecked")
	private Map blackList = new HashMap();

	private static Logger LOG = LoggerFactory.getLogger("com.evleren.panel.server.security.BroadIPAccessHandler");

	/**
	 * With this constructor both lists stay empty, so every request with a known remote address is
	 * let through.
	 */
	public IpAccessHandler() {
        super();
    }
    
    /**
     * A malformed entry makes IpRange throw IllegalArgumentException, which aborts construction.
     */
    public IpAccessHandler(String[] whiteAddresses, String[] blackAddresses) {
        for ( String allowAddress : whiteAddresses ) {
        	LOG.debug("Adding {} to white list", allowAddress);
        	whiteList.put(allowAddress, new IpRange(allowAddress));
        }
        for ( String blockAddress : blackAddresses ) {
        	LOG.debug("Adding {} to black list", blockAddress);
        	blackList.put(blockAddress, new IpRange(blockAddress));
        }
    }
    
    @Override
    public final void handle(String target,
                             Request baseRequest, 
                             HttpServletRequest request,
                             HttpServletResponse response) throws IOException, ServletException
    {
        String ip = null;
        AbstractHttpConnection connection = baseRequest.getConnection();
        if ( connection != null ) {
        	EndPoint endPoint = connection.getEndPoint();
        	if ( endPoint != null) {
        		ip = endPoint.getRemoteAddr();
        	}
        }

        // Requests without a known remote address are blocked
        LOG.debug("Checking IP address {}", ip);

        boolean allowed = true;
        if ( ip == null ) {
        	allowed = false;
        	LOG.warn("Failed to locate address for connection. Blocking");
        } else {
        	// An empty white list means no restriction, so allowed starts true; with any entries
        	// present, a match is required.
        	allowed = whiteList.isEmpty();
        	for ( Iterator it = whiteList.values().iterator(); it.hasNext(); ) {
        		IpRange range = (IpRange)it.next();
        		if ( range.matches(ip) ) {
        			allowed = true;
        			break;
        		}
        	}
        	if ( ! allowed ) {
        		LOG.warn("Connection from ip {} blocked by white list", ip);
        	} else {
        		for ( Iterator it = blackList.values().iterator(); it.hasNext(); ) {
        			IpRange range = (IpRange)it.next();
        			if ( range.matches(ip) ) {
        				allowed = false;
        				break;
        			}
        		}
        		if ( ! allowed) {
        			LOG.warn("Connection from ip {} blocked by black list", ip);
        		}
        	}
        }

        if ( ! allowed ) {
        	response.sendError(HttpServletResponse.SC_FORBIDDEN);
        	// Marking the request handled makes the 403 final, and the return skips the wrapped
        	// handler.
        	baseRequest.setHandled(true);
        	return;
        }

        getHandler().handle(target,baseRequest,request,response);
    }
    
    


}
