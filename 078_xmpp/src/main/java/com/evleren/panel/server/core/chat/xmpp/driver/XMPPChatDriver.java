/*
 * Links one user's chat session to an XMPP proxy over the event bus. Startup reads the server id
 * and the user's XMPP profile, subscribes to the proxy's per-user "-out" topic and listens for
 * configuration and login changes. It then publishes the chat user id and sends a start or stop
 * request for the connection. Outgoing chat events are tagged with the per-user "-in" topic and
 * published, and incoming proxy events are passed to the chat driver listener. Every setting is
 * taken from the user's profile first and from the global configuration model second.
 */
package com.evleren.panel.server.core.chat.xmpp.driver;

import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPConfigurationModel;
import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPProfileConfiguration;
import com.evleren.panel.lib.admin.chat.xmpp.service.XMPPConfigurationModelService;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.chat.event.ChatDriverEvent;
import com.evleren.panel.lib.chat.event.impl.ChatDriverEventImpl;
import com.evleren.panel.lib.chat.event.impl.ChatUserIdEventImpl;
import com.evleren.panel.lib.chat.exception.ChatException;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.xmpp.request.XMPPConnectionStartRequest;
import com.evleren.panel.lib.xmpp.request.XMPPConnectionStopRequest;
import com.evleren.panel.server.core.chat.driver.service.BaseChatDriver;
import com.evleren.panel.server.core.chat.xmpp.util.XMPPUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XMPP implementation of a chat driver.
 * 
 */
public class XMPPChatDriver extends BaseChatDriver implements EventSubscriber.EventListener, PropertyChangeListener, CollectionChangeListener
{
    private static final Logger logger = LoggerFactory.getLogger(XMPPChatDriver.class);

    /**
     * Read once at startup and combined with config.getId() in every proxy topic and request, so
     * each driver instance gets its own channel pair.
     */
    private String                      coreServerId;
    private EventSubscriber             eventSubscriber;
    private EventPublisher              eventPublisher;
    private RequestClient               requestClient;
    private XMPPConfigurationModelService      xmppConfigurationModelService;
    /**
     * True only when the last request sent was a start request; it says nothing about whether the
     * proxy really connected, because sends are asynchronous and failures are only logged.
     */
    private boolean                     hasConnection                = false;

    /**
     * Profile stored in the user configuration; if none exists, XMPPUtilities supplies a default
     * with empty strings and port -1, which counts as unset below.
     */
    private XMPPProfileConfiguration    xmppProfileConfiguration;

    @Override
    public void startup(ComponentContext context)
    {
        super.startup(context);

        logger.debug("Starting XMPP chat driver username:{}", live.getUserName());

        // Get the server ID
        coreServerId = context.getBundleContext().getProperty("com.evleren.panel.server.id");
        // A missing server id aborts startup before any listener is registered or any request is
        // sent.
        if (coreServerId == null)
        {
            throw new IllegalArgumentException("No server id provided.");
        }

        // Get the XMPP profile.       
        UserConfigurationParameter userConfigurationParameter =
                XMPPUtilities.loadXMPPUserConfigParam(config);
        xmppProfileConfiguration = (XMPPProfileConfiguration) userConfigurationParameter.getValue();


        // Add an event listener for receiving XMPP messages from the proxy
        try
        {
            // The proxy publishes to "-out" topics and the driver publishes to "-in" topics. If
            // subscribing fails, the error is only logged, startup continues, and no incoming
            // messages will reach this driver.
            eventSubscriber.addEventListener("com.evleren.panel.xmpp.proxy.event-" + coreServerId + "-" + config.getId() + "-out", this);
        }
        catch (Exception e)
        {
            logger.error("Failed to add event listener for the XMPP proxy username:" + live.getUserName(), e);
        }

        // Add property change listeners
        xmppConfigurationModelService.getXMPPConfigurationModel().addPropertyChangeListener(this);
        // Both the global model and the profile report to propertyChange, which re-sends a
        // connection request on every change.
        xmppProfileConfiguration.addPropertyChangeListener(this);

        // Add collection change listener for user login
        live.addCollectionChangeListener("userLogin", this);

        // Update the chat user ID with the XMPP profile jid
        updateChatUserId();

        // Create or close the XMPP connection
        updateXMPPProfileConnection();
    }

    @Override
    public synchronized void shutdown()
    {
        logger.debug("Stopping XMPP chat driver username:{}", live.getUserName());

        // Remove collection change listener from user login
        live.removeCollectionChangeListener("userLogin", this);

        // Remove property change listeners
        xmppConfigurationModelService.getXMPPConfigurationModel().removePropertyChangeListener(this);
        // Listeners are removed before the stop request is sent, so no later property or login
        // change sends another request from this instance.
        xmppProfileConfiguration.removePropertyChangeListener(this);

        // Close the connection
        Request request = new XMPPConnectionStopRequest(coreServerId, config.getId());
        // Fire-and-forget: a successful reply is ignored and a failure is only logged, so shutdown
        // never waits for the proxy.
        requestClient.send("com.evleren.panel.xmpp.proxy.request", request, new RequestClient.Callback()
        {
            @Override
            public void onSuccess(Reply reply)
            {
            }

            @Override
            public void onException(Exception cause)
            {
                logger.error("Failed to close XMPP connection username:" + live.getUserName(), cause);
            }
        });

        // Remove event listener
        try
        {
            eventSubscriber.removeEventListener("com.evleren.panel.xmpp.proxy.event-" + coreServerId + "-" + config.getId() + "-out", this);
        }
        catch (Exception e)
        {
            logger.error("Failed to remove event listener for the XMPP proxy username:" + live.getUserName(), e);
        }
    }

    public void setEventSubscriber(EventSubscriber eventSubscriber)
    {
        this.eventSubscriber = eventSubscriber;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    public void setRequestClient(RequestClient requestClient)
    {
        this.requestClient = requestClient;
    }

    public void setXMPPConfigurationModelService(XMPPConfigurationModelService xmppConfigurationModelService)
    {
        this.xmppConfigurationModelService = xmppConfigurationModelService;
    }

    @Override
    public String getChatDriverId()
    {
        return "com.evleren.panel.server.core.chat.xmpp.driver.XMPPChatDriver";
    }

    //
    // Private
    //

    private void updateChatUserId()
    {
        try
        {
            XMPPConfigurationModel xmppConfigurationModel = xmppConfigurationModelService.getXMPPConfigurationModel();

            String host = xmppProfileConfiguration.getServerHost();
            host = (host != null && !host.isEmpty()) ? host : xmppConfigurationModel.getServerHost();

            String domain = host;
            if (xmppProfileConfiguration.getDomain() != null && !xmppProfileConfiguration.getDomain().isEmpty())
            {
                domain = xmppProfileConfiguration.getDomain();
            }
            else if (xmppConfigurationModel.getDomain() != null && !xmppConfigurationModel.getDomain().isEmpty())
            {
                domain = xmppConfigurationModel.getDomain();
            }

            String chatUserId = xmppProfileConfiguration.getUsername();
            chatUserId = (chatUserId != null && !chatUserId.isEmpty()) ? chatUserId += "@" + domain : null;

            chatDriverListener.onChatDriverEvent(new ChatUserIdEventImpl(chatUserId));
        }
        catch (ChatException e)
        {
            // Failures from the chat driver listener are logged and not rethrown, so startup and
            // property changes are not interrupted.
            logger.error("Failed to update chat user id username:" + live.getUserName(), e);
        }
    }

    /**
     * Resolves each connection setting with the profile taking priority over the global model. A
     * port of -1 means unset and falls back to the global port. The resource falls back to the
     * branding name when both the profile and the model leave it empty.
     */
    private synchronized void updateXMPPProfileConnection()
    {
        XMPPConfigurationModel xmppConfigurationModel = xmppConfigurationModelService.getXMPPConfigurationModel();

        String host = xmppProfileConfiguration.getServerHost();
        host = (host != null && !host.isEmpty()) ? host : xmppConfigurationModel.getServerHost();

        int port = xmppProfileConfiguration.getServerPort();
        port = (port != -1) ? port : xmppConfigurationModel.getServerPort();

        String username = xmppProfileConfiguration.getUsername();
        String password = xmppProfileConfiguration.getPassword();

        String domain = host;
        if (xmppProfileConfiguration.getDomain() != null && !xmppProfileConfiguration.getDomain().isEmpty())
        {
            domain = xmppProfileConfiguration.getDomain();
        }
        else if (xmppConfigurationModel.getDomain() != null && !xmppConfigurationModel.getDomain().isEmpty())
        {
            domain = xmppConfigurationModel.getDomain();
        }

        String resource = Branding.getName();
        if (xmppProfileConfiguration.getResource() != null && !xmppProfileConfiguration.getResource().isEmpty())
        {
            resource = xmppProfileConfiguration.getResource();
        }
        else if (xmppConfigurationModel.getResource() != null && !xmppConfigurationModel.getResource().isEmpty())
        {
            resource = xmppConfigurationModel.getResource();
        }

        // Build the request (default close)
        Request request = new XMPPConnectionStopRequest(coreServerId, config.getId());
        // A start request is built only if at least one user login exists and host, port,
        // username, password, domain and resource are all set. For example, an empty password with
        // active logins still produces a stop request.
        if (!live.getUserLogins().values().isEmpty() && host != null && !host.isEmpty() && port != -1 && username != null && !username.isEmpty() && password != null && !password.isEmpty()
            && domain != null && !domain.isEmpty() && resource != null && !resource.isEmpty())
        {
            request =
                    new XMPPConnectionStartRequest(coreServerId, config.getId(), host, port, username, password, domain, resource, xmppConfigurationModel.isAcceptUntrustedCerts());
        }
        // The anonymous callback needs a variable that is not reassigned, and request is
        // reassigned above.
        final Request fRequest = request;

        // Set that we have or do not have a have a XMPP connection (this flag prevents throwing an exception
        // on a ChatDriverEvent
        hasConnection = request instanceof XMPPConnectionStartRequest;

        requestClient.send("com.evleren.panel.xmpp.proxy.request", request, new RequestClient.Callback()
        {
            @Override
            public void onSuccess(Reply reply)
            {
            }

            @Override
            public void onException(Exception cause)
            {
                String type = fRequest instanceof XMPPConnectionStartRequest ? "create" : "close";
                logger.error("Failed to " + type + " XMPP connection username:" + live.getUserName(), cause);
            }
        });
    }

    /**
     * Rejects outgoing events while no start request is in effect. A ClassCastException from a
     * non-ChatDriverEventImpl event, or a publish failure, is wrapped in a ChatException.
     */
    @Override
    public synchronized void onChatDriverEvent(ChatDriverEvent event) throws ChatException
    {
        // If there is no XMPP connection then throw an exception
        if (!hasConnection)
        {
            throw new ChatException("The chat driver does not have an XMPP connection username:" + live.getUserName());
        }

        try
        {
            // Send the chat event to the XMPP proxy
            ChatDriverEventImpl driverEvent = (ChatDriverEventImpl) event;
            // Overwrites the event id with this user's "-in" topic so the event is routed to the
            // proxy instead of wherever it was originally addressed.
            driverEvent.setEventId("com.evleren.panel.xmpp.proxy.event-" + coreServerId + "-" + config.getId() + "-in");
            eventPublisher.send(driverEvent);
        }
        catch (Exception e)
        {
            throw new ChatException(e);
        }
    }

    @Override
    public void handleEvent(Event event)
    {
        // Listen for incoming XMPP messages and send to chat listener
        try
        {
            // Events arriving on the "-out" subscription are cast to ChatDriverEvent. Only a
            // ChatException from the listener is caught and logged.
            chatDriverListener.onChatDriverEvent((ChatDriverEvent) event);
        }
        catch (ChatException e)
        {
            logger.error("Chat system failed to handle event username:" + live.getUserName(), e);
        }
    }

    @Override
    public synchronized void collectionChange(CollectionChangeEvent event)
    {
        // Listen for changes in the user logins and create/close the XMPP connection accordingly
        boolean hasUserLogins = !live.getUserLogins().values().isEmpty();
        // A request is sent only when login presence disagrees with the flag. Example: the first
        // login while hasConnection is false sends a start attempt, and further logins while it is
        // true do nothing. With incomplete settings the result is a stop request, so the flag
        // stays false and each later login change sends another stop.
        if (hasUserLogins && !hasConnection || !hasUserLogins && hasConnection)
        {
            updateXMPPProfileConnection();
        }
    }

    /**
     * Every property change re-sends a connection request, whatever property changed. The chat
     * user id is recomputed only for the property names "username", "host" or "domain".
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // The XMPP configuration information has changed so attempt to update the XMPp connection
        updateXMPPProfileConnection();

        // Check if the username, the host or the domain have changed and update the chat user ID
        if (event.getPropertyName().equals("username") || event.getPropertyName().equals("host") || event.getPropertyName().equals("domain"))
        {
            updateChatUserId();
        }
    }
}
