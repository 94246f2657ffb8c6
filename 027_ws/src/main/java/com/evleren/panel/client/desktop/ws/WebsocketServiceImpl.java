/*
 * Tracks open desktop client websockets by session id and routes service calls to the matching
 * socket. Call the setters before startup, because startup uses httpService and modelClient: it
 * publishes the instance statically, builds the configuration updater and mounts
 * WebsocketServletImpl at /ws. Lookups, sends and per-session listener calls all go through the
 * activeSockets map, and a send fails with IllegalStateException when the id has no socket.
 * Listeners added without a session id are kept in a shared set and attached to every socket open
 * at that moment.
 */
package com.evleren.panel.client.desktop.ws;

import com.google.common.collect.Sets;
import com.evleren.panel.client.desktop.resource.servlet.service.DesktopInstallerService;
import com.evleren.panel.client.desktop.ws.service.ClientConnectionListener;
import com.evleren.panel.client.desktop.ws.service.DesktopClientService;
import com.evleren.panel.lib.communication.mtl.ModelClient;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketServiceImpl implements DesktopClientService {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketServiceImpl.class);

    /**
     * Static so the static getter can hand it out; the instance setter writes it, so the last
     * injected service is seen by all callers.
     */
    private static DesktopInstallerService desktopInstallerService;

    private HttpService httpService;
    private ModelClient modelClient;

    private DesktopClientConfigurationUpdater configUpdater;
    /**
     * Session id to open socket; concurrent so puts, gets and removes from different threads need
     * no extra lock.
     */
    private final ConcurrentMap<String, DesktopClientWebsocket> activeSockets = new ConcurrentHashMap<>();
    /**
     * Listeners meant for all sessions, held in a concurrent-backed set so getConnectionListeners
     * can copy it while others change it.
     */
    private final Set<ClientConnectionListener> connectionListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    /**
     * Volatile so a thread calling getInstance sees the instance published by startup.
     */
    private volatile static WebsocketServiceImpl thisInstance;
    
    public static WebsocketServiceImpl getInstance() {
    	return WebsocketServiceImpl.thisInstance;
    }

    public void startup() {
        logger.info("WebsocketServiceImpl Starting up.");
        // Published before the servlet is registered, so it is visible by the time /ws can take
        // connections.
        WebsocketServiceImpl.thisInstance = this;
        this.configUpdater = new DesktopClientConfigurationUpdater(modelClient, this);
        try {

            // Register the servlet to handle requests
            httpService.registerServlet("/ws", new WebsocketServletImpl(), new Hashtable<String, String>(), null);

        }
        catch (Exception e) {
            // A failed registration is only logged; startup still returns normally with
            // configUpdater already built.
            logger.error("There was a problem starting the websocket service: ", e);
        }
    }

    /**
     * Unmounts /ws and then stops the updater; configUpdater is created only in startup, so this
     * needs startup to have run.
     */
    public void shutdown() {
        logger.info("Shutting down WebsocketServiceImpl");
        httpService.unregister("/ws");
        configUpdater.shutdown();
    }

    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    public void setModelClient(ModelClient modelClient) {
        this.modelClient = modelClient;
    }

    public void setDesktopInstallerService(DesktopInstallerService desktopInstallerService) {
        WebsocketServiceImpl.desktopInstallerService = desktopInstallerService;
    }

    public static DesktopInstallerService getDesktopInstallerService() {
        return desktopInstallerService;
    }

    /**
     * Returns the socket previously stored under the same id, or null; a second put for one id
     * replaces the first.
     */
    public DesktopClientWebsocket putDesktopClientWebsocket(String sessionId, DesktopClientWebsocket desktopClientWebsocket) {
        return this.activeSockets.put(sessionId, desktopClientWebsocket);
    }

    public DesktopClientWebsocket getDesktopClientWebsocket(String sessionId) {
        return this.activeSockets.get(sessionId);
    }

    public DesktopClientWebsocket removeDesktopClientWebsocket(String sessionId) {
        return this.activeSockets.remove(sessionId);
    }
    
    /**
     * Reads the clientId property that SessionIdMessageHandler stores on the socket, or returns
     * null when no socket is registered for the id.
     */
    @Override
	public String getClientId(String desktopSessionId){
    	
    	final DesktopClientWebsocket ws = getDesktopClientWebsocket(desktopSessionId);
    	
    	return (String) (ws != null ? ws.getProperty("clientId") : null);
    }
    
    /**
     * Same lookup for the formatString property set by BinaryFormatMessageHandler.
     */
    @Override
	public String getBinaryArgumentFormatString(String desktopSessionId){
    	
    	final DesktopClientWebsocket ws = getDesktopClientWebsocket(desktopSessionId);
    	
    	return (String) (ws != null ? ws.getProperty("formatString") : null);
    }
    
    @Override
    public void sendDesktopNotificationMessage( final String desktopSessionId, final String title, final String body, final String icon, final int timeout ) throws Exception {

        final DesktopClientWebsocket websocket = getDesktopClientWebsocket(desktopSessionId);
        
        if(websocket == null )
        	throw new IllegalStateException("No DesktopClientWebsocket associated with the desktopSessionId: " + desktopSessionId);

        websocket.sendDesktopNotificationMessage( title, body, icon, timeout );
    }

    @Override
    public void sendLaunchExecutableMessage( final String desktopSessionId, final String arguments ) throws Exception {

    	final DesktopClientWebsocket websocket = getDesktopClientWebsocket(desktopSessionId);
    	
    	if(websocket == null )
        	throw new IllegalStateException("No DesktopClientWebsocket associated with the desktopSessionId: " + desktopSessionId);
        
        websocket.sendLaunchExecutableMessage( arguments );
    }

    /**
     * Returns a copy, so callers can iterate or modify it without affecting the live set.
     */
    public Set<ClientConnectionListener> getConnectionListeners() {
        return Sets.newHashSet(this.connectionListeners);
    }
    
    /**
     * Adds the listener to the shared set and to each socket open right now; synchronized so a
     * global add and remove cannot interleave across the sockets.
     */
    public synchronized void addConnectionListener(final ClientConnectionListener listener) {
    	
        this.connectionListeners.add(listener);

        if (!this.activeSockets.isEmpty()) {
            this.activeSockets.values().forEach(s -> s.addConnectionListener(listener));
        }
    }

    public synchronized void removeConnectionListener(final ClientConnectionListener listener) {

    	this.connectionListeners.remove(listener);

        if (!this.activeSockets.isEmpty()) {
            this.activeSockets.values().forEach(s -> s.removeConnectionListener(listener));
        }
    }
    
	/**
	 * Attaches the listener to one socket only; it is not added to connectionListeners, so
	 * getConnectionListeners does not report it.
	 */
	@Override
	public void addConnectionListener(final ClientConnectionListener listener, final String sessionId) {
		
		final DesktopClientWebsocket websocket = this.activeSockets.get(sessionId);
		
		if(websocket == null )
			throw new IllegalStateException("No DesktopClientWebsocket associated with the desktopSessionId: " + sessionId);
		
		websocket.addConnectionListener(listener);
	}

	@Override
	public void removeConnectionListener(final ClientConnectionListener listener, final String sessionId) {
		
		final DesktopClientWebsocket websocket = this.activeSockets.get(sessionId);
		
		if(websocket == null )
			throw new IllegalStateException("No DesktopClientWebsocket associated with the desktopSessionId: " + sessionId);
		
		websocket.removeConnectionListener(listener);
	}
}
