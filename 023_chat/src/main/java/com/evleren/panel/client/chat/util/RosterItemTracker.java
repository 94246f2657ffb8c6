/*
 * Tracks one chat roster item, chosen by chat user id, and passes its changes to registered
 * listeners as display-name or presence events. startup reads the current item from the user's
 * roster collection and then subscribes to that collection, so later adds and removes of the
 * matching item swap the tracked item; shutdown undoes both. Every swap goes through
 * setRosterItem, which moves the property listener from the old item to the new one and fires both
 * event kinds.
 */
package com.evleren.panel.client.chat.util;

import com.evleren.panel.lib.chat.model.ChatRosterItem;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RosterItemTracker implements CollectionChangeListener, PropertyChangeListener
{
    private static final Logger logger = LoggerFactory.getLogger( RosterItemTracker.class );

    public static interface RosterItemEvent
    {
    }

    public static interface RosterItemListener
    {
        void onRosterItemEvent( RosterItemEvent event );
    }

    public class DisplayNameUpdateEvent implements RosterItemEvent
    {
    }

    public class PresenceUpdateEvent implements RosterItemEvent
    {
    }

    private final User user;
    private final String chatUserId;
    private ChatRosterItem rosterItem;
    /**
     * A listener is stored only once however often it is added, and each fire iterates a snapshot,
     * so adding or removing listeners during a fire does not change that run.
     */
    private final Set<RosterItemListener> listeners = new CopyOnWriteArraySet<RosterItemListener>();

    public RosterItemTracker( User user, String chatUserId )
    {
        this.user = user;
        this.chatUserId = chatUserId;
    }

    public void startup()
    {
        // An item that already exists is attached before subscribing, so the tracker starts from
        // the current state instead of waiting for the next add.
        IndexedCollection<ChatRosterItem> rosterItems = user.getCollection( "com.evleren.panel.chat.user.param.chatroster", ChatRosterItem.class );
        ChatRosterItem item = rosterItems.get( "chatUserId", chatUserId );
        if ( item != null )
        {
            setRosterItem( item );
        }

        user.addCollectionChangeListener( "com.evleren.panel.chat.user.param.chatroster", this );
    }

    public void shutdown()
    {
        user.removeCollectionChangeListener( "com.evleren.panel.chat.user.param.chatroster", this );
        // Detaches the current item and fires both events with no item, so listeners see the
        // cleared state.
        setRosterItem( null );
    }

    public ChatRosterItem getTrackedRosterItem()
    {
        return rosterItem;
    }

    @Override
    public void propertyChange( PropertyChangeEvent event )
    {
        // Only "displayName" maps to a display-name event; any other property name is reported as
        // a presence update.
        if ( event.getPropertyName().equals( "displayName" ) )
        {
            fireRosterItemEvent( new DisplayNameUpdateEvent() );
        }
        else
        {
            fireRosterItemEvent( new PresenceUpdateEvent() );
        }
    }

    @Override
    public void collectionChange( CollectionChangeEvent event )
    {
        // Values that are not roster items, or that have another chat user id, are ignored; a
        // matching event of any type other than ADD clears the tracked item.
        if ( event.getValue() instanceof ChatRosterItem && ( ( ChatRosterItem ) event.getValue() ).getChatUserId().equals( chatUserId ) )
        {
            if ( event.getType() == CollectionChangeEvent.Type.ADD )
            {
                setRosterItem( ( ChatRosterItem ) event.getValue() );
            }
            else
            {
                setRosterItem( null );
            }
        }
    }

    private void setRosterItem( ChatRosterItem chatRosterItem )
    {
        // The old item loses this listener first, otherwise its later property changes would still
        // fire events after it has been replaced.
        if ( rosterItem != null )
        {
            rosterItem.removePropertyChangeListener( this );
        }

        rosterItem = chatRosterItem;

        if ( chatRosterItem != null )
        {
            chatRosterItem.addPropertyChangeListener( this );
        }

        // Both events fire even when the new item is null, so listeners re-read
        // getTrackedRosterItem after every swap.
        fireRosterItemEvent( new DisplayNameUpdateEvent() );
        fireRosterItemEvent( new PresenceUpdateEvent() );
    }

    public void addRosterItemListener( RosterItemListener listener )
    {
        listeners.add( listener );
    }

    public void removeRosterItemListener( RosterItemListener listener )
    {
        listeners.remove( listener );
    }

    private void fireRosterItemEvent( RosterItemEvent event )
    {
        for ( RosterItemListener listener : listeners )
        {
            // An exception from one listener is logged and the loop goes on, so the remaining
            // listeners still get the event.
            try
            {
                listener.onRosterItemEvent( event );
            }
            catch ( Exception t )
            {
                logger.error( "Uncaught exception when firing roster item event listener", t );
            }
        }
    }
}
