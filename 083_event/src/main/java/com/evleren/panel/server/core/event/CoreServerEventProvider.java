/*
 * Turns changes in the core server model into published events. Users entering or leaving the
 * model's "user" collection get this listener attached or detached. Additions and removals in a
 * user's "userLogin" collection become login and logout events, and "userStatus" changes become
 * status events. Both setters must run before startup, which reads the model from the service and
 * hooks every user already present; shutdown unhooks the users present at that time. Each event
 * carries the server id read at startup.
 */
package com.evleren.panel.server.core.event;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.event.UserLoginEvent;
import com.evleren.panel.lib.core.event.UserLogoutEvent;
import com.evleren.panel.lib.core.event.UserStatusEvent;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServerEventProvider implements CollectionChangeListener, PropertyChangeListener
{
    /**
     * The logger.
     */
    private static Logger logger = LoggerFactory.getLogger(CoreServerEventProvider.class);

    /**
     * Core server id.
     */
    private String coreServerId;

    /**
     * The core server model.
     */
    private CoreServerModel coreServerModel;

    /**
     * The core server model service.
     */
    private CoreServerModelService coreServerModelService;

    /**
     * The event publisher.
     */
    private EventPublisher eventPublisher;

    /**
     * Starts up the component.
     * 
     * @param context
     *        the component context.
     */
    public void startup(ComponentContext context)
    {
        logger.debug("Starting core event provider");

        // The id comes from a bundle property; it stays null when the property is absent, and
        // startup carries on with that value.
        this.coreServerId = context.getBundleContext().getProperty(
                "com.evleren.panel.server.id");
        if (this.coreServerId == null)
        {
            logger.error("Failed to load core server id", new IllegalStateException());
        }

        this.coreServerModel = coreServerModelService.getCoreServerModel();
        // Users already in the collection are hooked by the loop below; users added later reach
        // addUser through collectionChange.
        this.coreServerModel.addCollectionChangeListener("user", this);

        for (User user : this.coreServerModel.getUsers())
        {
            addUser(user);
        }
    }

    /**
     * Shuts down the component.
     */
    public void shutdown()
    {
        logger.debug("Stopping core event provider");

        // Detaching from the model first means collection changes arriving afterwards no longer
        // reach addUser or removeUser.
        this.coreServerModel.removeCollectionChangeListener("user", this);

        for (User user : this.coreServerModel.getUsers())
        {
            removeUser(user);
        }
    }

    /**
     * Sets the core server model service.
     * 
     * @param coreServerModelService
     *        the core server model service.
     */
    public void setCoreServerModelService(CoreServerModelService coreServerModelService)
    {
        this.coreServerModelService = coreServerModelService;
    }

    /**
     * Sets the event publisher.
     * 
     * @param eventPublisher
     *        the event publisher.
     */
    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Adds the specified user.
     * 
     * @param user
     *        the user.
     */
    private void addUser(User user)
    {
        // The same instance listens to every user, so events from all users arrive at
        // collectionChange and propertyChange.
        user.addCollectionChangeListener("userLogin", this);
        user.addPropertyChangeListener("userStatus", this);
    }

    /**
     * Removes the specified user.
     * 
     * @param user
     *        the user.
     */
    private void removeUser(User user)
    {
        user.removeCollectionChangeListener("userLogin", this);
        user.removePropertyChangeListener("userStatus", this);
    }

    /**
     * {@inheritDoc}
     */
    public void collectionChange(CollectionChangeEvent event)
    {
        // One callback serves both the model's user collection and each user's login collection,
        // so the type of the value decides which case applies; values of any other type are
        // ignored.
        if (event.getValue() instanceof User)
        {
            User user = (User) event.getValue();

            // Any event type other than ADD is handled as a removal.
            if (event.getType() == CollectionChangeEvent.Type.ADD)
            {
                addUser(user);
            }
            else
            {
                removeUser(user);
            }
        }
        else if (event.getValue() instanceof UserLogin)
        {
            UserLogin userLogin = (UserLogin) event.getValue();

            // An added login is published as a login event, and any other change to the login
            // collection as a logout event, both tagged with the server id.
            if (event.getType() == CollectionChangeEvent.Type.ADD)
            {
                this.eventPublisher.send(new UserLoginEvent(this.coreServerId, userLogin));
            }
            else
            {
                this.eventPublisher.send(new UserLogoutEvent(this.coreServerId, userLogin));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // The cast relies on this listener being registered for property changes only on User
        // objects, through addUser.
        User user = (User) event.getSource();

        // Status events go out only for users that are both enabled and full; status changes on
        // other users are dropped without any event.
        if (user.isEnabled() && user.isFull())
        {
            this.eventPublisher.send(new UserStatusEvent(this.coreServerId,
                    (User) event.getSource()));
        }
    }
}
