/*
 * Serves one desktop client connection as a Jetty websocket endpoint. On connect it obtains the
 * websocket service, retrying if needed, and takes the core-server slug from the request path. It
 * also records host, port and TLS, sends the installer version and language, and notifies
 * connection listeners. Incoming text is parsed as JSON and dispatched by its "message" field to a
 * handler from a fixed table. Per-connection state lives in a properties map, whose sessionId
 * entry registers the socket with the service, decides whether a close notifies listeners, and
 * defines equals and hashCode.
 */
package com.evleren.panel.client.desktop.ws;

import com.evleren.panel.client.desktop.ws.message.ConfigurationUpdateMessage;
import com.evleren.panel.client.desktop.ws.message.CoreServerRequiredMessage;
import com.evleren.panel.client.desktop.ws.message.DesktopNotificationMessage;
import com.evleren.panel.client.desktop.ws.message.LaunchExecutableMessage;
import com.evleren.panel.client.desktop.ws.message.handler.BinaryFormatMessageHandler;
import com.evleren.panel.client.desktop.ws.message.handler.CoreServerUpdateHandler;
import com.evleren.panel.client.desktop.ws.message.handler.JsonMessageHandler;
import com.evleren.panel.client.desktop.ws.message.handler.SessionIdMessageHandler;
import com.evleren.panel.client.desktop.ws.service.ClientConnectionListener;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopClientWebsocket extends WebSocketAdapter {
	private static final String	SESSION_ID_PROP_KEY	= "sessionId";
	private static final Logger logger;
	static {
		logger = LoggerFactory.getLogger(DesktopClientWebsocket.class);
	}
	public static final String CORE_SERVER_SLUG_PROPERTY_NAME = "coreServerSlug";
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * find() matches anywhere in the path and the group is greedy. "/app/client/ws/main" yields
	 * "main" and "/client/ws/a/b" yields "a/b"; without a match the slug stays "".
	 */
	private static final Pattern coreUriPattern = Pattern.compile("client/ws/(.+)");
	/**
	 * Assigned from the service in setWebsocketService during onWebSocketConnect. It is null
	 * before then, so the add, remove and fire methods rely on the connect having happened.
	 */
	private Set<ClientConnectionListener> connectionListeners;
	private boolean secureSession;
    /**
     * The keys are the accepted values of an incoming message's "message" field. The table is
     * built once in the class's static initialiser.
     */
    private static final Map<String,JsonMessageHandler> MESSAGE_HANDLERS = new HashMap<String,JsonMessageHandler>() {{
		    put("sessionIdentification", new SessionIdMessageHandler());
		    put("binaryArgumentFormatString", new BinaryFormatMessageHandler());
		    put("coreServerUpdate", new CoreServerUpdateHandler());
		      
    }};
    private String connectionHost;
	private int connectionPort;
	private WebsocketServiceImpl websocketServiceImpl;
	private static final int RECONNECT_TIME = 1000;
	private static final int RECONNECT_TRIES = 10;
    private final Map<String, Object> properties = new HashMap<>();

	public DesktopClientWebsocket() {
		super();
	}
	
	/**
	 * The service must be obtained before anything else, because fireClientConnected iterates its
	 * listeners. The slug is stored in properties before the listeners fire, and onWebSocketClose
	 * later reads it back from there.
	 */
	public void onWebSocketConnect(Session sess) {
		super.onWebSocketConnect(sess);
		setWebsocketService();
		secureSession = sess.isSecure();
		String coreServerSlug = "";
		Matcher matcher = coreUriPattern.matcher(sess.getUpgradeRequest().getRequestURI().getPath());
		if (matcher.find()) {
			coreServerSlug = matcher.group(1);
		}
		properties.put(CORE_SERVER_SLUG_PROPERTY_NAME, coreServerSlug);
		logger.debug("DesktopClientWebsocket connected on Session: {} coreServer:{}",sess.getRemoteAddress(), coreServerSlug);

		connectionHost = sess.getUpgradeRequest().getHost();
		connectionPort = sess.getUpgradeRequest().getRequestURI().getPort();
		if (connectionPort == -1) {
			connectionPort = secureSession ? 443 : 80;
		}
		
		try {
			//send version message populated with the current version of the desktop client
			getRemote().sendString(mapper.writeValueAsString(WebsocketServiceImpl.getDesktopInstallerService().getVersion()));
		} catch (IOException e) {
			logger.error("Exception sending desktop client version message",e);
		}
		
		try {
			//send language message populated with the current language of the desktop client
			getRemote().sendString(mapper.writeValueAsString(WebsocketServiceImpl.getDesktopInstallerService().getLanguage()));
		} catch (Exception e) {
			logger.error("Exception sending desktop client language message",e);
		}
		
		// A listener that throws CoreServerIdNotFoundException makes this socket send a
		// CoreServerRequiredMessage instead of failing the connect.
		fireClientConnected(coreServerSlug);
	}

	public void onWebSocketClose(int statusCode, String reason) {
		logger.debug("DesktopClientWebsocket connection closed for Session: {}, statusCode: {}, reason: {}", 
				getSession().getRemoteAddress(), statusCode, reason);
		super.onWebSocketClose(statusCode, reason);
		// Listeners are notified and the service entry is removed only when this very object is
		// the one the service holds for its sessionId. A socket that never received a session id,
		// or whose id now maps to another object, therefore fires no clientDisconnected.
		if (properties.get("sessionId") != null
				&& this == websocketServiceImpl.getDesktopClientWebsocket((String) properties.get("sessionId"))) {
			fireClientDisconnected((String) properties.get("coreServerSlug"), this);
			websocketServiceImpl.removeDesktopClientWebsocket((String) properties.get("sessionId"));
		}
	}
	
	/**
	 * i is tested before it is incremented. getInstance is tried up to 12 times with 11 sleeps of
	 * RECONNECT_TIME ms, and then the IllegalStateException escapes onWebSocketConnect. An
	 * interrupted sleep is logged and the loop keeps trying.
	 */
	private void setWebsocketService() {
		int i = 0;
		do {
			websocketServiceImpl = WebsocketServiceImpl.getInstance();
			if (websocketServiceImpl != null) {
				break;
			} else {
				try {
					if (i++ > RECONNECT_TRIES) {
						logger.error("The websocket was unable to obtain an instance of the websocket service.");
						throw new IllegalStateException("The websocket was unable to obtain an instance of the websocket service.");
					}
					Thread.sleep(RECONNECT_TIME);
				} catch (InterruptedException e) {
					logger.error("Thread interrupted while sleeping.");
				}
			}
		} while(true);
		connectionListeners = websocketServiceImpl.getConnectionListeners();
	}

	@Override
	public void onWebSocketText(String message) {
		super.onWebSocketText(message);
		logger.debug("Received desktop client message: {}", message);
		try {
			// Malformed JSON, a missing or blank "message" field, an unknown type, or an exception
			// from validate or handle all end in the catch below. There they are logged and
			// nothing is sent back. validate always runs before handle, and "ping" messages skip
			// both.
			JsonNode node = mapper.readTree(message);
			JsonNode messageNode = node.get("message");
			if (messageNode == null || messageNode.asText().trim().isEmpty()) {
				throw new JSONException("Received desktop client message that did not specify the message property");
			} else {
                String type = messageNode.asText();
	            if (type.equals("ping")) {
		            return;
	            }
				JsonMessageHandler handler = MESSAGE_HANDLERS.get(type);
				if (handler == null) {
					throw new JSONException("Received desktop client message of unknown type " + type);
				} else {
					handler.validate(this, node);
					handler.handle(this, node);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to handle desktop client message", e);
		}
	}

    /**
     * Returns the previous value for the key, or null, as Map.put does.
     */
    public Object setProperty(String key, Object value) {
        logger.debug("Setting property {} to {} on session {}",key, value, getSession().getRemoteAddress());
        return properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Object removeProperty(String key) {
        logger.debug("Removing property {} from session {}",key, getSession().getRemoteAddress());
        return properties.remove(key);
    }

    public void setSessionId(String sessionId) {
        logger.debug("Setting session id to {} on session {}",sessionId, getSession().getRemoteAddress());
        // A session id can be set only once per socket.
        if (properties.containsKey(SESSION_ID_PROP_KEY)) {
            throw new IllegalStateException("Attempted to set a session id on a desktop client websocket, that already has a session id set. sessionId: " + sessionId);
        }
	    	// Registration happens before the property is stored, so if putDesktopClientWebsocket
	    	// fails the socket keeps no session id. Once stored, the id changes this socket's
	    	// hashCode and equality.
	    	websocketServiceImpl.putDesktopClientWebsocket(sessionId, this);
        setProperty(SESSION_ID_PROP_KEY, sessionId);
    }
	
	public void addConnectionListener(ClientConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(ClientConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/**
	 * Each listener is called in turn. For every listener that throws
	 * CoreServerIdNotFoundException, one CoreServerRequiredMessage is sent. Other exceptions are
	 * logged with the listener but without the exception itself, and the loop continues.
	 */
	public void fireClientConnected(String coreServerSlug) {
		for (ClientConnectionListener listener : this.connectionListeners) {
			try {
				listener.clientConnected(coreServerSlug, this);
			} catch (DesktopClientConfigurationUpdater.CoreServerIdNotFoundException e) {
				try {
					getRemote().sendString(mapper.writeValueAsString(new CoreServerRequiredMessage()));
				} catch (IOException e1) {
					logger.error("Exception sending desktop client Core server selection message ",e1);
				}
			} catch (Exception e) {
				logger.error("Unexpected exception when firing connection listener {}", listener);
			}
		}
	}

	private void fireClientDisconnected(String coreServerSlug, DesktopClientWebsocket desktopClientWebsocket) {
		for (ClientConnectionListener listener : this.connectionListeners) {
			try {
				listener.clientDisconnected(coreServerSlug, desktopClientWebsocket);
			} catch (Exception e) {
				logger.error("Unexpected exception when firing connection listener {}", listener);
			}
		}
	}

	public void sendDesktopNotificationMessage(String title, String body, String icon, int timeout) throws JsonGenerationException, JsonMappingException, IOException {
		DesktopNotificationMessage notificationMessage = new DesktopNotificationMessage();
		notificationMessage.setTitle(title);
		notificationMessage.setBody(body);
		notificationMessage.setIcon(icon);
		notificationMessage.setTimeout(timeout);

		getRemote().sendString(mapper.writeValueAsString(notificationMessage));
	}
	
	public void sendLaunchExecutableMessage(String arguments) throws JsonGenerationException, JsonMappingException, IOException {
		LaunchExecutableMessage launchMessage = new LaunchExecutableMessage();
		launchMessage.setArguments(arguments);

		getRemote().sendString(mapper.writeValueAsString(launchMessage));
	}

	/**
	 * The message is converted to a JSON tree so that an extra "Default" server can be appended to
	 * configuration.servers without touching the model. That entry points back at the host and
	 * port this client connected to, uses https or http by session security, and gets a new random
	 * id on every call.
	 */
	public void sendConfigurationUpdateMessage(DesktopConfigModel desktopConfigModel) throws JsonGenerationException, JsonMappingException, IOException {
		ConfigurationUpdateMessage updateMessage = new ConfigurationUpdateMessage();
		updateMessage.setConfiguration(desktopConfigModel);
		JsonNode node = mapper.convertValue(updateMessage, JsonNode.class);
		DesktopServerConfig defaultServer = new DesktopServerConfig(UUID.randomUUID().toString());
		defaultServer.setName("Default");
		if (this.secureSession) {
			defaultServer.setUrl("https://" + this.connectionHost + ":" + this.connectionPort);
		} else {
			defaultServer.setUrl("http://" + this.connectionHost + ":" + this.connectionPort);
		}
		((ArrayNode)node.get("configuration").get("servers")).addPOJO(defaultServer);

		getRemote().sendString(mapper.writeValueAsString(node));
	}

    /**
     * Yields the sessionId property only when it is a String. A value of any other type is logged
     * and treated as absent.
     */
    private final String getSessionUUUID(){

        final Object result = this.properties.get("sessionId");

        if (result == null) return null;

        if (!(result instanceof String)) {

            logger.error("This websocket's SessionUUUID is not a string");

            return null;

        }

        return (String) result;

    }

    /**
     * Without a session id the identity hash is used. Otherwise the result is 31 +
     * sessionId.hashCode(), so "abc" (96354) gives 96385, matching equals for sockets that share
     * an id.
     */
    @Override

    public int hashCode() {

        final String sessionUUID = this.getSessionUUUID();

        if (sessionUUID == null) return super.hashCode();

        final int prime = 31;

        int result = 1;

        result = prime * result + ((sessionUUID == null) ? 0 : sessionUUID.hashCode());

        return result;

    }

    /**
     * Two distinct sockets are equal only if they have the same class and both carry the same
     * sessionId. A socket without a session id equals nothing but itself.
     */
    @Override

    public boolean equals(final Object obj) {

        if (this == obj) return true;

        if (obj == null) return false;

        if (this.getClass() != obj.getClass()) return false;

        final DesktopClientWebsocket other = (DesktopClientWebsocket) obj;

        final String thisSessionUUID = this.getSessionUUUID();

        final String otherSessionUUID = other.getSessionUUUID();

        if (thisSessionUUID == null) {

            return false;

        } else if (!thisSessionUUID.equals(otherSessionUUID)) return false;

        return true;

    }
}
