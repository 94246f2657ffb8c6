/*
 * Keeps an in-memory model of Asterisk channels up to date by turning Asterisk manager events into
 * changes on AsteriskChannel objects, their peers and their relationships to each other.
 * eventRouter is synchronized and dispatches each event by type to a private handleEvent overload.
 * Each handler looks channels up through the "channelId" or "name" index and updates state, dial
 * relations, bridge links, hold status or variables. Channels are created and removed through
 * addAsteriskChannel and removeAsteriskChannel, which fire ADD and REMOVE collection-change
 * events. Variable loading and SetVar actions go to a proxy through the request client on the task
 * executor, so their effects arrive asynchronously. Bridge membership, DTMF state, masquerade
 * flags and masq relationships are kept in maps that several handlers share.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskChannelExtension;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.model.AsteriskVariable;
import com.evleren.panel.lib.asterisk.request.ManagerMessageReply;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.BidirectionalMap;
import com.evleren.panel.server.core.asterisk.driver.ChannelStreamResolver;
import com.evleren.panel.server.core.asterisk.driver.SynchronousChannelStreamResolver;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.SetVarAction;
import org.asteriskjava.manager.event.AgentCalledEvent;
import org.asteriskjava.manager.event.BridgeEnterEvent;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.BridgeLeaveEvent;
import org.asteriskjava.manager.event.DialBeginEvent;
import org.asteriskjava.manager.event.DialEndEvent;
import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.DtmfEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MusicOnHoldEvent;
import org.asteriskjava.manager.event.MusicOnHoldStartEvent;
import org.asteriskjava.manager.event.MusicOnHoldStopEvent;
import org.asteriskjava.manager.event.NewCallerIdEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.NewExtenEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.event.RenameEvent;
import org.asteriskjava.manager.event.StatusEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.asteriskjava.manager.response.CommandResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asterisj channel manager.
 * Maintains and manages Asterisk Channels.
 * 
 */
public class AsteriskChannelManager extends ModelObject
{
    /**
     * the parent model manager--needed to allow access to the request client.
     * 
     */
    private final AsteriskManager asteriskManager;
    
    /**
     * the indexed collection of channels
     * 
     */
    private final BaseIndexedCollection<AsteriskChannel> asteriskChannels;
    
    /**
     * indicates that the channel is to
     * be merged with another.
     * 
     */
    private final Map<String, AsteriskChannel> flaggedReplacementChannels;
    
    /**
     * channels that recently sent dtmf
     * 
     */
    private Set<String> channelsInDTMF;
    
    /**
     * Mapping between bridge ids and the channels in each bridge.
     * 
     */
    private final ConcurrentMap<String, Set<AsteriskChannel>> bridgeChannels = new ConcurrentHashMap<>();

    /**
     * Mapping between replaced and faux masq channels.
     * 
     */
    private final BidirectionalMap<AsteriskChannel, AsteriskChannel> masqRelationships;
    
    /**
     * logger
     * 
     */
    private static Logger logger = LoggerFactory.getLogger(AsteriskChannelManager.class);

    /**
     * private constant
     * 
     */
    private static final String HOLD_FAUX_CHANNEL = "holdfaux";

    /**
     * constant
     * 
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constant
     * 
     */
    private static final String[] AUTOANSWER_HEADERS = new String[]
    { "SIPADDHEADER01", "SIPADDHEADER02", "SIPADDHEADER03", "SIPADDHEADER04" };

    /**
     * Constructor
     * 
     * @param asteriskManager - asterisk manager
     */
    public AsteriskChannelManager(AsteriskManager asteriskManager)
    {
        // Only the channel collection and the helper maps are built here, so events can be routed
        // as soon as construction returns. The DTMF set is copy-on-write and is replaced, not
        // cleared, when the component stops.
        this.asteriskManager = asteriskManager;
        asteriskChannels = new BaseIndexedCollection<AsteriskChannel>(AsteriskChannel.class);
        flaggedReplacementChannels = new ConcurrentHashMap<String, AsteriskChannel>();
        masqRelationships = new BidirectionalMap<>();
        channelsInDTMF = new CopyOnWriteArraySet<>();
    }

    /**
     * start the component
     * 
     */
    public synchronized void start()
    {
        
    }

    /**
     * stop the component
     * 
     */
    public synchronized void stop()
    {
        // Shuts down the indexed collection and replaces the DTMF set with a fresh empty one, so
        // no channel stays marked as in DTMF across a restart. The bridge, replacement-flag and
        // masq maps are left as they are.
        asteriskChannels.shutdown();
        channelsInDTMF = new CopyOnWriteArraySet<>();
    }
    
    /**
     * add a new AsteriskChannel
     * 
     * @param asteriskChannel - the channel to add
     */
    private void addAsteriskChannel(AsteriskChannel asteriskChannel)
    {
        // Logs the name followed by the id in parentheses, the same format the remove and bind
        // logs use.
        logger.debug(
            new StringBuilder()
                .append("Adding asterisk channel ")
                .append(asteriskChannel.getName())
                .append("(")
                .append(asteriskChannel.getChannelId())
                .append(")")
                .toString());
        
        // UNIQUEID is stored as a variable equal to the channel id before the variable load
        // starts. It is therefore present even when the tenant filter skips the load or the
        // asynchronous reply has not arrived.
        asteriskChannel.setVariable("UNIQUEID", asteriskChannel.getChannelId());
        // This only queues an asynchronous request. Dialplan variables are applied later by its
        // callback, after the channel has already been indexed and the ADD event has been fired.
        loadChannelVariables(asteriskChannel);
        
        try {
            // Indexing and the ADD event share one try block. If the add throws, listeners are not
            // told about the channel and the error is only logged, so callers never learn of the
            // failure.
            asteriskChannels.add(asteriskChannel);
            getCollectionChangeSupport().
                fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskChannel", asteriskChannel);
        } catch (Exception e) {
            logger.error("Failed to add channel", e);
        }
    }
    
    /**
     * remove an AsteriskChannel
     * 
     * @param asteriskChannel - the channel to remove
     */
    private void removeAsteriskChannel(AsteriskChannel asteriskChannel)
    {
        // Removal mirrors addAsteriskChannel: log, then index removal, masq cleanup and a REMOVE
        // event inside one try block.
        logger.debug(
            new StringBuilder()
                .append("Removing asterisk channel ")
                .append(asteriskChannel.getName())
                .append("(")
                .append(asteriskChannel.getChannelId())
                .append(")")
                .toString());
        
        try {
            // The channel leaves the index first. Then any masq entry whose value is this channel,
            // meaning it was the replaced original, is dropped. An entry keyed by this channel is
            // not touched here.
            asteriskChannels.remove(asteriskChannel);
            if (masqRelationships.containsValue(asteriskChannel))
            {
                masqRelationships.removeByValue(asteriskChannel);
            }
            // REMOVE is fired only if the index removal and the masq cleanup did not throw.
            getCollectionChangeSupport().
                fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskChannel", asteriskChannel);
        } catch (Exception e) {
            logger.error("Failed to remove channel", e);
        }
    }
    
    /**
     * bind local channel 
     * 
     * @param asteriskChannel - the channel
     */
    private void bindLocalChannel(AsteriskChannel asteriskChannel)
    {
        AsteriskChannel relativeLocalChannel = null;
        // Looks up the other leg of a Local pair by its computed name (see
        // getRelativeLocalChannel). If that leg does not exist yet, nothing is bound, and the
        // pairing happens when the second leg arrives and finds this one.
        if ((relativeLocalChannel = getRelativeLocalChannel(asteriskChannel)) != null)
        {
            logger.debug(
                new StringBuilder()
                    .append("Binding local channels ")
                    .append(asteriskChannel.getName())
                    .append("(")
                    .append(asteriskChannel.getChannelId())
                    .append(") and ")
                    .append(relativeLocalChannel.getName())
                    .append("(")
                    .append(relativeLocalChannel.getChannelId())
                    .append(")")
                    .toString());
            // The link is set on both legs so each can reach the other. unBindLocalChannel clears
            // both sides in the same way.
            asteriskChannel.setRelativeLocalChannel(relativeLocalChannel);
            relativeLocalChannel.setRelativeLocalChannel(asteriskChannel);
        }
    }
    
    /**
     * unbind relative local channel 
     * 
     * @param asteriskChannel - the channel
     */
    private void unBindLocalChannel(AsteriskChannel asteriskChannel)
    {
        if (asteriskChannel.getRelativeLocalChannel() != null)
        {
            logger.debug(
                new StringBuilder()
                    .append("UnBinding local channels ")
                    .append(asteriskChannel.getName())
                    .append("(")
                    .append(asteriskChannel.getChannelId())
                    .append(") and ")
                    .append(asteriskChannel.getRelativeLocalChannel().getName())
                    .append("(")
                    .append(asteriskChannel.getRelativeLocalChannel().getChannelId())
                    .append(")")
                    .toString());
            // The partner's back-reference is cleared before this channel's own field. Once the
            // second call has run, getRelativeLocalChannel() returns null and the partner could no
            // longer be reached.
            asteriskChannel.getRelativeLocalChannel().setRelativeLocalChannel(null);
            asteriskChannel.setRelativeLocalChannel(null);
        }
    }

    /**
     * Add a new entry to a channel bridge
     * 
     * @param bridgeId - the bridge id
     * @param channelId - the id of the channel to bridge
     */
    private void addChannelBridgeEntry(String bridgeId, String channelId)
    {
        // An unknown id throws IllegalStateException. eventRouter does not catch it, so it
        // propagates to whoever called eventRouter.
        AsteriskChannel channel = asteriskChannels.get("channelId", channelId);
        if (channel == null)
        {
            throw new IllegalStateException("1. Failed to locate asterisk channel with id " + channelId);
        }
        // Only the first member returned by the iterator is treated as the other party, so a
        // simple bridge is handled as a two-party link. If this channel is already that member,
        // nothing happens.
        Set<AsteriskChannel> bridge = getChannelBridge(bridgeId);
        Iterator<AsteriskChannel> it = bridge.iterator();
        AsteriskChannel otherChannel = it.hasNext() ? it.next() : null;
        if (channel != otherChannel)
        {
            logger.debug("Adding channel {} to bridge {}", channel, bridgeId);
            // Linking happens only when the channel was newly added (add returns false on a
            // duplicate) and another member was already present. The first channel to enter a
            // bridge is only recorded; the second entry links the two.
            if (bridge.add(channel) && otherChannel != null)
            {
                linkChannels(channel, otherChannel);
            }
        }
    }

    /**
     * Reverses addChannelBridgeEntry: drops the channel from the bridge set, unlinks it, and
     * deletes the bridge entry once its set is empty.
     */
    private void removeChannelBridgeEntry(String bridgeId, String channelId)
    {
        // As with entering a bridge, an unknown channel id throws IllegalStateException, and the
        // bridge set is left unchanged.
        AsteriskChannel channel = asteriskChannels.get("channelId", channelId);
        if (channel == null)
        {
            throw new IllegalStateException("2. Failed to locate asterisk channel with id " + channelId);
        }
        Set<AsteriskChannel> bridge = getChannelBridge(bridgeId);
        
        // Unlinking runs only if the channel was actually a member, so a repeated leave event
        // changes nothing.
        if (bridge.remove(channel))
        {
            logger.debug("Removing channel {} from bridge {}", channel, bridgeId);
            unlinkChannels(channel);
            // remove(key, value) deletes the entry only when the stored set equals the empty set.
            // Set equality compares contents, so a concurrent set that has just become empty
            // matches Collections.emptySet(), while a set that still has a member keeps the
            // bridge.
            if (bridgeChannels.remove(bridgeId, Collections.emptySet()))
            {
                logger.debug("Removing channel bridge {}", bridgeId);
            }
        }
    }

    /**
     * Returns the member set for a bridge id and creates it on first use. With putIfAbsent, if
     * another thread stored a set between the get and the put, that set is returned and the new
     * one is discarded, so all callers share one set per bridge id.
     */
    private Set<AsteriskChannel> getChannelBridge(String bridgeId)
    {
        Set<AsteriskChannel> result = bridgeChannels.get(bridgeId);
        if (result == null)
        {
            // A set backed by ConcurrentHashMap lets cleanAsteriskConnectionState iterate a bridge
            // while removeChannelBridgeEntry removes from it, without
            // ConcurrentModificationException.
            Set<AsteriskChannel> value = Collections.newSetFromMap(new ConcurrentHashMap<>());
            result = bridgeChannels.putIfAbsent(bridgeId, value);
            if (result == null)
            {
                logger.debug("Adding channel bridge {}", bridgeId);
                result = value;
            }
        }
        return result;
    }

    /**
     * Marks two channels as talking to each other. It turns recording off on both, clears every
     * outgoing dial relation of each, sets the linked-channel field on both sides, and blanks four
     * auto-answer header variables on both channels through SetVar actions.
     */
    private void linkChannels(AsteriskChannel channel1, AsteriskChannel channel2)
    {
        channel1.setRecording(false);
        channel2.setRecording(false);
        
        
        // remove all dialing relationships when two channels are linked
        for (AsteriskChannel dialingToChannel : channel1.getDialingToChannels())
        {
            // Each dialed channel also loses its back-reference, so no former dial target still
            // points at either of the now-linked channels.
            channel1.removeDialingToChannel(dialingToChannel);
            dialingToChannel.setDialingFromChannel(null);
        }
        for (AsteriskChannel dialingToChannel : channel2.getDialingToChannels())
        {
            channel2.removeDialingToChannel(dialingToChannel);
            dialingToChannel.setDialingFromChannel(null);
        }

        logger.debug("Linking channel {} to {}", channel1, channel2);
        channel1.setLinkedChannel(channel2);
        channel2.setLinkedChannel(channel1);

        // Save-time is cleared only when neither party is on hold. If one party is on hold, the
        // flag set when hold began (in updateHoldChannelState or handleCustomHoldEntry) is kept.
        if (channel1.isOnHold() == false && channel2.isOnHold() == false)
        {
            channel1.setSaveTime(false);
            channel2.setSaveTime(false);
        }
        
        // remove stale autoanswer headers
        for (String header : AUTOANSWER_HEADERS)
        {
            // Each header is set to an empty string on both channels, which gives eight
            // asynchronous SetVar actions per link. Their outcome is dropped because no callback
            // is passed.
            sendAsteriskSetVarAction(channel1.getAsteriskServerHashId(), channel1.getName(), header, "", null);
            sendAsteriskSetVarAction(channel2.getAsteriskServerHashId(), channel2.getName(), header, "", null);
        }
    }
    
    /**
     * Clears the link on both channels and stops their recording. When either name contains the
     * hold faux marker, the link is kept, so a channel parked in the custom hold stays linked to
     * its faux channel until handleCustomHoldExit clears it.
     */
    private void unlinkChannels(AsteriskChannel channel)
    {
        AsteriskChannel linkedChannel = channel.getLinkedChannel();
        if (linkedChannel == null || linkedChannel.getName().contains(HOLD_FAUX_CHANNEL) || channel.getName().contains(HOLD_FAUX_CHANNEL))
        {
            return;
        }
        channel.setLinkedChannel(null);
        channel.setRecording(false);
        linkedChannel.setLinkedChannel(null);
        linkedChannel.setRecording(false);
    }

    /**
     * clean asterisk connection state 
     * 
     * @param asteriskServerHash - asterisk server hash id
     */
    public void cleanAsteriskConnectionState(String asteriskServerHash)
    {
        // Drops every channel of one Asterisk server. Each such channel is first taken out of the
        // bridges it belongs to, which also unlinks it, and then removed. After that, any channels
        // of that server still found through the asteriskServerHashId index are removed.
        for (Map.Entry<String, Set<AsteriskChannel>> bridge : bridgeChannels.entrySet())
        {
            // Iterating a bridge set while removeChannelBridgeEntry removes from it works because
            // the set is backed by a ConcurrentHashMap. The outer map is a ConcurrentHashMap too,
            // so dropping an emptied bridge during the loop does not throw.
            for (AsteriskChannel channel : bridge.getValue())
            {
                if (channel.getAsteriskServerHashId().equals(asteriskServerHash))
                {
                    removeChannelBridgeEntry(bridge.getKey(), channel.getChannelId());
                    removeAsteriskChannel(channel);
                }
            }
        }
        // Channels already removed in the bridge loop are gone from the index, so this pass covers
        // the server's channels that were in no tracked bridge.
        for (AsteriskChannel channel : asteriskChannels.getAll("asteriskServerHashId", asteriskServerHash))
        {
            // Unlike hangup handling, this does not unbind peers or Local partners. It only
            // removes the channel from the index and the masq map and fires REMOVE.
            removeAsteriskChannel(channel);
        }
    }
    
    /**
     * Update dial relationship 
     * 
     * @param srcChannelId - source channel id
     * @param destChannelId - destination channel id
     * @param start - true if the relationship exists false otherwise
     */
    private void updateDialRelationship(String srcChannelId, String destChannelId, boolean start)
    {
        // Both ids must name known channels; otherwise IllegalStateException is thrown before any
        // relation changes.
        AsteriskChannel sourceChannel = asteriskChannels.get("channelId", srcChannelId);
        if (sourceChannel == null)
        {
            throw new IllegalStateException("3. Failed to locate asterisk channel with id " + srcChannelId);
        }

        AsteriskChannel destChannel = asteriskChannels.get("channelId", destChannelId);
        if (destChannel == null)
        {
            throw new IllegalStateException("4. Failed to locate asterisk channel with id " + destChannelId);
        }
        
        if (start)
        {
            logger.debug("Channel {} is now dialing {}", sourceChannel, destChannel);

            // The contains check stops a repeated begin event from adding the same destination
            // twice.
            if (!sourceChannel.getDialingToChannels().contains(destChannel))
            {
                sourceChannel.addDialingToChannel(destChannel);
                destChannel.setDialingFromChannel(sourceChannel);
            }
        }
        else
        {
            logger.debug("Channel {} is no longer dialing {}", sourceChannel, destChannel);

            // On end, the destination's dialing-from field is cleared whichever channel it pointed
            // to.
            sourceChannel.removeDialingToChannel(destChannel);
            destChannel.setDialingFromChannel(null);
        }
        // Any dial begin or end clears the hold flag on both channels.
        sourceChannel.setOnHold(false);
        destChannel.setOnHold(false);
    }
    
    /**
     * Update the hold status of a remote channel.
     * This is necessary handle events from Local/
     * channels that return their info while 
     * the corresponding destination should be
     * updated.
     * 
     * @param channelId - the target channel id
     * @param onHold - true if on false otherwise
     */
    private void updateHoldChannelState(String channelId, boolean onHold)
    {
        // An unknown id throws IllegalStateException, which eventRouter does not catch.
        AsteriskChannel channel = asteriskChannels.get("channelId", channelId);
        if (channel == null)
        {
            throw new IllegalStateException("Failed to locate channel with id " + channelId);
        }
        // For a Local channel that has a link, a synchronous LINK resolver is run from the linked
        // channel, passing 2000L. When it returns a channel, that channel's hold state is updated
        // instead of the Local one. When it returns null, a warning is logged and the Local
        // channel is updated.
        if (channel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL) && channel.getLinkedChannel() != null)
        {
            SynchronousChannelStreamResolver resolver = new SynchronousChannelStreamResolver(ChannelStreamResolver.Type.LINK);
        
            AsteriskChannel checkChannel = resolver.resolve(channel.getLinkedChannel(), 2000L);
            if (checkChannel != null)
            {
                channel = checkChannel;
            }
            else
            {
                logger.warn("Failed to locate endpoint channel for channel {}", channel);
            }
        }
        
        // Going on hold sets save-time. Going off hold leaves it unchanged; linkChannels clears it
        // once neither party is on hold.
        if (onHold)
        {
            channel.setSaveTime(true);
        }
            
        logger.debug("Updating the hold status of channel {} to {}", channel, onHold);
        channel.setOnHold(onHold);
    }

    /**
     * Return a reference to the IndexedCollection
     * containing a list of asterisk channels 
     * 
     * @return - the indexed colection of channels
     */
    public IndexedCollection<AsteriskChannel> getAsteriskChannels()
    {
        // Returns the field itself, so callers see the collection change as later events are
        // handled.
        return asteriskChannels;
    }

    /**
     * getter
     * 
     * @return - masqRelationships
     */
    public BidirectionalMap<AsteriskChannel, AsteriskChannel> getMasqRelationships()
    {
        // Returns the field itself. Entries map a masq channel to the channel it replaced; they
        // are added in masqChannels and dropped when the replaced channel is removed.
        return masqRelationships;
    }

    /**
     * event router
     * 
     * @param asteriskServerHash - asterisk server hash id
     * @param event - the event
     */
    synchronized public void eventRouter(String asteriskServerHash, ManagerEvent event)
    {
        // Dispatches by runtime type in a fixed instanceof order, and the first matching branch
        // wins. Events of any other type, including StatusEvent, are ignored here. Because the
        // method is synchronized, no two routed events are handled at the same time on this
        // manager.
        if (event instanceof NewChannelEvent)
        {
            handleEvent(asteriskServerHash, (NewChannelEvent)event);
        }
        else if (event instanceof NewStateEvent)
        {
            handleEvent(asteriskServerHash, (NewStateEvent)event);
        }
        else if (event instanceof HangupEvent)
        {
            handleEvent(asteriskServerHash, (HangupEvent)event);
        }
        else if (event instanceof NewCallerIdEvent)
        {
            handleEvent(asteriskServerHash, (NewCallerIdEvent)event);
        }
        else if (event instanceof RenameEvent)
        {
            handleEvent(asteriskServerHash, (RenameEvent)event);
        }
        else if (event instanceof BridgeEvent)
        {
            handleEvent(asteriskServerHash, (BridgeEvent)event);
        }
        else if (event instanceof BridgeEnterEvent)
        {
            handleEvent(asteriskServerHash, (BridgeEnterEvent)event);
        }
        else if (event instanceof BridgeLeaveEvent)
        {
            handleEvent(asteriskServerHash, (BridgeLeaveEvent)event);
        }
        else if (event instanceof NewExtenEvent)
        {
            handleEvent(asteriskServerHash, (NewExtenEvent)event);
        }
        else if (event instanceof VarSetEvent)
        {
            handleEvent(asteriskServerHash, (VarSetEvent)event);
        }
        else if (event instanceof DialEvent)
        {
            handleEvent(asteriskServerHash, (DialEvent)event);
        }
        else if (event instanceof DialBeginEvent)
        {
            handleEvent(asteriskServerHash, (DialBeginEvent)event);
        }
        else if (event instanceof DialEndEvent)
        {
            handleEvent(asteriskServerHash, (DialEndEvent)event);
        }
        else if (event instanceof AgentCalledEvent)
        {
            handleEvent(asteriskServerHash, (AgentCalledEvent)event);
        }
        else if (event instanceof MusicOnHoldEvent)
        {
            handleEvent(asteriskServerHash, (MusicOnHoldEvent)event);
        }
        else if (event instanceof MusicOnHoldStartEvent)
        {
            handleEvent(asteriskServerHash, (MusicOnHoldStartEvent)event);
        }
        else if (event instanceof MusicOnHoldStopEvent)
        {
            handleEvent(asteriskServerHash, (MusicOnHoldStopEvent)event);
        }
        else if (event instanceof DtmfEvent)
        {
            handleEvent(asteriskServerHash, (DtmfEvent)event);
        }
    }

    
    /**
     * This is public and, unlike eventRouter, not synchronized. It builds a channel from a status
     * report. A duplicate id is logged and skipped. Otherwise the event's variables are copied,
     * the current extension is set from context, extension and priority, and the channel is added,
     * bound to its peer and, if it is Local, paired with its other leg.
     */
    public void handleEvent(String asteriskServerHash, StatusEvent event)
    {
        logger.debug("Handling StatusEvent");
        if (asteriskChannels.containsIndex("channelId", event.getUniqueId()))
        {
            logger.error("Channel with id " + event.getUniqueId() + " exists");
            return;
        }
        
        AsteriskChannel channel = new AsteriskChannel(
            asteriskServerHash,
            event.getUniqueId(),
            event.getChannel(),
            event.getCallerIdName(),
            event.getCallerIdNum(),
            event.getExtension(),
            event.getContext(), 
            AsteriskChannel.translateState(event.getChannelState()), 
            System.currentTimeMillis());

        // Variables from the event are set before addAsteriskChannel runs. Its asynchronous
        // chanvar load may later overwrite them with values read from the dialplan.
        if (event.getVariables() != null)
        {
            for (Map.Entry<String, String> entry : event.getVariables().entrySet())
            {
                channel.setVariable(entry.getKey(), entry.getValue());
            }
        }
        
        channel.setCurrentExtension(new AsteriskChannelExtension(
            event.getContext(), event.getExtension(), event.getPriority()));

        addAsteriskChannel(channel);
        bindChannelToPeer(channel);
        
        // Local channels are paired only if not already paired. A first leg finds no partner, and
        // the second leg binds both when it arrives.
        if (channel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL) && channel.getRelativeLocalChannel() == null)
        {
            bindLocalChannel(channel);
        }
    }

    /**
     * Same creation path as the StatusEvent handler, but without event variables or a current
     * extension. An id that already exists is logged and ignored, so a repeated event does not
     * replace the stored object.
     */
    private void handleEvent(String asteriskServerHash, NewChannelEvent event)
    {
        logger.debug("Handling NewChannelEvent");
        if (asteriskChannels.containsIndex("channelId", event.getUniqueId()))
        {
            logger.error("Channel with id " + event.getUniqueId() + " exists");
            return;
        }
        
        AsteriskChannel channel = new AsteriskChannel(
            asteriskServerHash,
            event.getUniqueId(),
            event.getChannel(),
            event.getCallerIdName(),
            event.getCallerIdNum(),
            event.getExten(),
            event.getContext(), 
            AsteriskChannel.translateState(event.getChannelState()), 
            System.currentTimeMillis());

        addAsteriskChannel(channel);
        bindChannelToPeer(channel);
        
        if (channel.getChannelTechnology() == AsteriskChannel.Technology.LOCAL && channel.getRelativeLocalChannel() == null)
        {
            bindLocalChannel(channel);
        }
    }
    
    /**
     * Tears a channel down in a set order. Custom hold exit comes first, while the faux hold
     * channel is still linked. Then come peer unbinding, Local pair unbinding, and finally removal
     * with a REMOVE event.
     */
    private void handleEvent(String asteriskServerHash, HangupEvent event)
    {
        logger.debug("Handling HangupEvent {}", event);
        
        AsteriskChannel channel = null;
        if ((channel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            logger.error("5. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }

        if (channel.getCurrentExtension() != null &&
                channel.getCurrentExtension().getContext() != null &&
                channel.getCurrentExtension().getContext().equals("c-x-3-operator-panel-hold"))
        {
            // A channel hung up inside the hold context still has its faux hold channel. Passing
            // false skips the SetVar cleanup because the channel itself is going away.
            handleCustomHoldExit(channel, false);
        }
        
        if (channel.getAsteriskPeer() != null)
        {
            logger.debug(
                new StringBuilder()
                    .append("UnBinding channel ")
                    .append(channel.getName())
                    .append("(")
                    .append(channel.getChannelId())
                    .append(") from peer ")
                    .append(channel.getAsteriskPeer().getPeerName())
                    .toString());
            // Only the peer's bound set drops the channel; the channel's own peer field stays set.
            channel.getAsteriskPeer().removeBoundChannel(channel);
        }
        
        if (channel.getRelativeLocalChannel() != null)
        {
            unBindLocalChannel(channel);
        }
        
        removeAsteriskChannel(channel);
    }
    
    private void handleEvent(String asteriskServerHash, NewStateEvent event)
    {
        logger.debug("Handling NewStateEvent");
        AsteriskChannel channel = null;
        if ((channel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            logger.error("6. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }
        
        // update channel state
        AsteriskChannel.State state = AsteriskChannel.translateState(event.getChannelState());
        logger.debug("Setting state to " + state + " on channel " + channel.getChannelId());
        // The state is always overwritten. Caller id name and number are replaced only when the
        // stored value is non-null and differs, so a channel whose stored caller id is null keeps
        // null here until a NewCallerIdEvent sets it.
        channel.setState(state);
        // sync additional channel state
        if (channel.getCallerIdName() != null && !channel.getCallerIdName().equals(event.getCallerIdName()))
        {
            logger.debug("Updating caller id name to " + event.getCallerIdName() + " on channel " + channel.getChannelId());
            channel.setCallerIdName(event.getCallerIdName());
        }
        if (channel.getCallerIdNumber() != null && !channel.getCallerIdNumber().equals(event.getCallerIdNum()))
        {
            logger.debug("Updating caller id number to " + event.getCallerIdNum() + " on channel " + channel.getChannelId());
            channel.setCallerIdNumber(event.getCallerIdNum());
        }
    }
    
    private void handleEvent(String asteriskServerHash, NewCallerIdEvent event)
    {
        logger.debug("Handling NewCallerIdEvent");
        AsteriskChannel channel = null;
        if ((channel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            // Unlike most other handlers, a missing channel here is logged only at debug level.
            logger.debug("7. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }
        logger.debug("Updating caller id name to " + event.getCallerIdName() + " on channel " + channel.getChannelId());
        logger.debug("Updating caller id number to " + event.getCallerIdNum() + " on channel " + channel.getChannelId());
        // Name and number are both overwritten with whatever the event carries, without comparing
        // to the stored values.
        channel.setCallerIdName(event.getCallerIdName());
        channel.setCallerIdNumber(event.getCallerIdNum());
    }
    
    private void handleEvent(String asteriskServerHash, RenameEvent event)
    {
        logger.debug("Handling RenameEvent: {}", event);
        AsteriskChannel channel = null;
        if ((channel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            logger.error("8. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }

        logger.debug("Renaming channel " + channel.getChannelId() + " from " + channel.getName() + " to " + event.getNewname());
        // The new name is stored before any masquerade check, including when the new name is a
        // zombie name.
        channel.setName(event.getNewname());

        // check for zombie channels
        if (event.getNewname().endsWith("<ZOMBIE>"))
        {
            // A new name ending in <ZOMBIE> stops processing after the rename, so zombie renames
            // never set or consume replacement flags.
            return;
        }
        
        // check for channel replacement
        if (!event.getChannel().endsWith("<MASQ>") && event.getNewname().endsWith("<MASQ>"))
        {
            // flag as a replacement candidate
            logger.debug("Flagging channel " + event.getChannel() + " for replacement");
            // Masquerade is tracked across two renames. When the old name lacks <MASQ> and the new
            // name has it, the channel is stored under its old name. For example, SIP/100-01
            // renamed to SIP/100-01<MASQ> is flagged under SIP/100-01.
            flaggedReplacementChannels.put(event.getChannel(), channel);
        }
        else
        {
            AsteriskChannel replacmentChannel = null;
            // Any other rename looks up a flag by its new name. When another channel is renamed to
            // SIP/100-01, it becomes the masq channel replacing the flagged one, and the flag is
            // removed, so each flag is consumed at most once.
            if ((replacmentChannel = flaggedReplacementChannels.get(event.getNewname())) != null)
            {
                logger.debug("Replacing channel " + replacmentChannel.getName() + " with " + channel.getName());
                masqChannels(channel, replacmentChannel);
                flaggedReplacementChannels.remove(event.getNewname());
            }
        }
    }

    private void handleEvent(String asteriskServerHash, DialEvent event)
    {
        logger.debug("Handling DialEvent {}", event);
        // For this combined dial event, a Begin sub-event records a dial relation from the source
        // id to the destination id.
        if (event.getSubEvent().equals("Begin"))
        {
            updateDialRelationship(event.getUniqueId(), event.getDestUniqueId(), true);
        }
        else if (event.getSubEvent().equals("End"))
        {
        }
    }

    private void handleEvent(String asteriskServerHash, DialBeginEvent event)
    {
        logger.debug("Handling DialBeginEvent {}", event);
        // A null source id would fail the channel lookup and make updateDialRelationship throw, so
        // such events are returned from early.
        if (event.getUniqueId() == null)
        {
            return;
        }
        updateDialRelationship(event.getUniqueId(), event.getDestUniqueid(), true);
    }

    private void handleEvent(String asteriskServerHash, DialEndEvent event)
    {
        logger.debug("Handling DialEndEvent {}", event);
        // Same null guard as DialBeginEvent. Here the relation is removed rather than added.
        if (event.getUniqueId() == null)
        {
            return;
        }
        updateDialRelationship(event.getUniqueId(), event.getDestUniqueid(), false);
    }
    
    private void handleEvent(String asteriskServerHash, BridgeEvent event)
    {
        logger.debug("Handling BridgeEvent");
        AsteriskChannel channel1 = null;
        // Both channels must be known; if either is missing, it is logged and the event is
        // dropped.
        if ((channel1 = asteriskChannels.get("channelId", event.getUniqueId1())) == null)
        {
            logger.error("9. Failed to locate asterisk channel with id " + event.getUniqueId1());
            return;
        }
        AsteriskChannel channel2 = null;
        if ((channel2 = asteriskChannels.get("channelId", event.getUniqueId2())) == null)
        {
            logger.error("10. Failed to locate asterisk channel with id " + event.getUniqueId2());
            return;
        }
        
        // skip link processing if one channel is in DTMF state
        if (channelsInDTMF.contains(channel1.getChannelId()) || channelsInDTMF.contains(channel2.getChannelId()))
        {
            // While either channel is between a DTMF begin and end, link and unlink events are
            // dropped, not deferred, so that bridge change is never applied later.
            return;
        }

        if (event.isLink())
        {
            linkChannels(channel1, channel2);
        }
        else if (event.isUnlink())
        {
            // Passing one side is enough because unlinkChannels clears both ends of the link.
            unlinkChannels(channel1);
        }
    }

    private void handleEvent(String asteriskServerHash, BridgeEnterEvent event)
    {
        logger.debug("Handling BridgeEnterEvent {}", event);
        // Only simple_bridge bridges are tracked in bridgeChannels; enter events for any other
        // bridge technology change nothing.
        if (!event.getBridgeTechnology().equals("simple_bridge"))
        {
            return;
        }
        addChannelBridgeEntry(event.getBridgeUniqueid(), event.getUniqueid());
    }

    private void handleEvent(String asteriskServerHash, BridgeLeaveEvent event)
    {
        logger.debug("Handling BridgeLeaveEvent {}", event);
        // The same technology filter as on enter, so only bridges tracked on enter are cleaned up
        // on leave.
        if (!event.getBridgeTechnology().equals("simple_bridge"))
        {
            return;
        }
        removeChannelBridgeEntry(event.getBridgeUniqueid(), event.getUniqueid());
    }

    private void handleEvent(String asteriskServerHash, NewExtenEvent event)
    {
        logger.debug("Handling NewExtenEvent");
        AsteriskChannel channel = null;
        if ((channel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            logger.error("11. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }
        
        // The old extension is read before it is replaced, so the transition between the two can
        // be tested below.
        AsteriskChannelExtension oldExtension = channel.getCurrentExtension();
        AsteriskChannelExtension extension = new AsteriskChannelExtension(
            event.getContext(), event.getExtension(), event.getPriority(),
            event.getApplication(), event.getAppData());
        logger.debug("Setting extension on channel " + channel.getChannelId() + " to " + extension);
        channel.setCurrentExtension(extension);
        
        // When the channel leaves the Dial application (old application Dial, new one anything
        // else), all its outgoing dial relations are cleared. Both applications must be non-null
        // for this to happen.
        if (extension != null && oldExtension != null &&
                extension.getApplication() != null &&
                oldExtension.getApplication() != null &&
                oldExtension.getApplication().equals("Dial") &&
                !extension.getApplication().equals("Dial"))
        {
            // clean all dialing state due to extension change
            for (AsteriskChannel dialingToChannel : channel.getDialingToChannels())
            {
                channel.removeDialingToChannel(dialingToChannel);
                dialingToChannel.setDialingFromChannel(null);
            }
        }

        if (extension != null && oldExtension != null)
        {
            // Hold is detected from the context change: entering c-x-3-operator-panel-hold from
            // another context is a hold, and leaving it is an unhold. A step within the hold
            // context is neither. equals is called on the literal, so a null context counts as
            // outside the hold context.
            boolean isHold = 
                !"c-x-3-operator-panel-hold".equals(oldExtension.getContext()) &&
                "c-x-3-operator-panel-hold".equals(extension.getContext());
            boolean isUnHold = 
                "c-x-3-operator-panel-hold".equals(oldExtension.getContext()) &&
                !"c-x-3-operator-panel-hold".equals(extension.getContext());

            if (isHold)
            {
                handleCustomHoldEntry(channel);
            }
            if (isUnHold)
            {
                // Leaving the hold context passes true, so the three hold variables are blanked on
                // the channel.
                handleCustomHoldExit(channel, true);
            }
        }
    }

    private void handleEvent(String asteriskServerHash, VarSetEvent event)
    {
        logger.debug("Handling VarSetEvent {}", event);
        // Events without a unique id have no channel to update and are ignored.
        if (event.getUniqueId() == null)
        {
            return;
        }

        AsteriskChannel channel = null;
        if ((channel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            logger.error("12. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }
        logger.debug("Setting channel variable " + event.getVariable() + "=" + event.getValue() + " on channel " + channel.getChannelId());
        // An empty value is stored as null, the same rule the chanvar loader applies. For example,
        // FOO set to "" is recorded as FOO=null.
        String value = (event.getValue() != null && event.getValue().isEmpty() == false) ? event.getValue() : null;
        channel.setVariable(event.getVariable(), value);
        return;
    }
    
    private void handleEvent(String asteriskServerHash, AgentCalledEvent event)
    {
        logger.debug("Handling AgentCalledEvent");
        AsteriskChannel sourceChannel = null;
        if ((sourceChannel = asteriskChannels.get("channelId", event.getUniqueId())) == null)
        {
            logger.error("13. Failed to locate asterisk channel with id " + event.getUniqueId());
            return;
        }
        AsteriskChannel destinationChannel = null;
        // The destination is found through the "name" index because the event gives a channel name
        // rather than an id. The relation is added like a dial begin, but the hold flags are not
        // cleared.
        if ((destinationChannel = asteriskChannels.get("name", event.getDestinationChannel())) == null)
        {
            logger.error("14. Failed to locate asterisk channel with name " + event.getDestinationChannel());
            return;
        }
        
        logger.debug("Channel " + sourceChannel.getChannelId() + " is now dialing " + destinationChannel.getChannelId());

        if (!sourceChannel.getDialingToChannels().contains(destinationChannel))
        {
            sourceChannel.addDialingToChannel(destinationChannel);
            destinationChannel.setDialingFromChannel(sourceChannel);
        }
    }

    private void handleEvent(String asteriskServerHash, MusicOnHoldEvent event)
    {
        logger.debug("Handling MusicOnHoldEvent {}", event);
        // The combined event carries its own start flag. The separate start and stop variants
        // below pass true and false.
        updateHoldChannelState(event.getUniqueId(), event.isStart());
    }
    
    private void handleEvent(String asteriskServerHash, MusicOnHoldStartEvent event)
    {
        logger.debug("Handling MusicOnHoldStartEvent {}", event);
        updateHoldChannelState(event.getUniqueId(), true);
    }
    
    private void handleEvent(String asteriskServerHash, MusicOnHoldStopEvent event)
    {
        logger.debug("Handling MusicOnHoldStopEvent {}", event);
        updateHoldChannelState(event.getUniqueId(), false);
    }
    
    private void handleEvent(String asteriskServerHash, DtmfEvent event)
    {
        logger.debug("Handling DtmfEvent");
        if (event.isBegin())
        {
            // Begin adds the id, and any other DTMF event removes it. BridgeEvent handling checks
            // this set to skip link changes while DTMF is in progress.
            channelsInDTMF.add(event.getUniqueId());
        }
        else
        {
            channelsInDTMF.remove(event.getUniqueId());
        }
    }

    public AsteriskChannel getRelativeLocalChannel(AsteriskChannel asteriskChannel)
    {
        // Builds the name of the other leg of a Local pair and looks it up by name. Leg 1 maps to
        // 2 and any other leg maps to 1. For example, extension 100, context default, sub id 0001
        // and leg 1 give Local/100@default-0001;2. Returns null if no channel has that name.
        String relativeLocalChannelName =
            new StringBuilder()
                .append("Local/")
                .append(asteriskChannel.getChannelLocalExtension())
                .append("@")
                .append(asteriskChannel.getChannelLocalContext())
                .append("-")
                .append(asteriskChannel.getChannelSubId())
                .append(";")
                .append(asteriskChannel.getChannelLocalLeg() == 1 ? 2 : 1)
                .toString();
        
        return asteriskChannels.get("name", relativeLocalChannelName);
    }

    /**
     * Handle custom hold entry 
     * 
     * @param channel - the channel
     */
    private void handleCustomHoldEntry(AsteriskChannel channel)
    {
        logger.debug("Handling custom hold entry on channel {}", channel);
        String peerVar = channel.getVariableValue("c-x-3-operator-panel-hold-peer");
        String peerNameVar = channel.getVariableValue("c-x-3-operator-panel-hold-peer-name");
        String peerNumberVar = channel.getVariableValue("c-x-3-operator-panel-hold-peer-number");

        // The three hold variables name a peer plus the caller id name and number to show. If any
        // of them is missing, or if the peer is unknown, no faux channel is created.
        if (peerVar == null || peerNameVar == null || peerNumberVar == null)
        {
            logger.error("Failed to locate all the custom hold variables");
            return;
        }
        
        AsteriskPeer asteriskPeer =
            asteriskManager.getAsteriskPeerManager().getAsteriskPeers().get("peerName", peerVar);
        if (asteriskPeer == null)
        {
            logger.error("Failed to locate peer for custom hold");
            return;
        }
        
        // Save-time is set on the held channel, as on music-on-hold start.
        channel.setSaveTime(true);

        // The faux channel gets a random unique id and a name made of the peer variable, a dash,
        // the holdfaux marker and a random number. unlinkChannels recognises that marker and
        // leaves such links in place.
        AsteriskChannel localHoldChannel = new AsteriskChannel(asteriskPeer.getAsteriskServerHashId(),
            new StringBuilder().append(Math.random()).append(".").append(Math.random()).toString(),
            new StringBuilder()
                .append(peerVar)
                .append("-")
                .append(HOLD_FAUX_CHANNEL)
                .append(Math.random())
                .toString(),
            peerNameVar,
            peerNumberVar,
            "",
            "",
            AsteriskChannel.State.UP,
            System.currentTimeMillis());

        // The faux channel is added like a real one, including the chanvar request, and is then
        // bound to the peer on both sides.
        addAsteriskChannel(localHoldChannel);

        asteriskPeer.addBoundChannel(localHoldChannel);
        localHoldChannel.setAsteriskPeer(asteriskPeer);

        // The faux channel points at the held channel, and the held channel's previous partner
        // loses its link. Then the held channel points at the faux channel, leaving the old
        // partner unlinked.
        localHoldChannel.setLinkedChannel(channel);
        if (channel.getLinkedChannel() != null)
        {
            channel.getLinkedChannel().setLinkedChannel(null);
        }
        channel.setLinkedChannel(localHoldChannel);
    }

    /**
     * Handle custom hold exit 
     * 
     * @param channel - the source channel 
     * @param cleanVars - true to clear the custom hold variables on the channel
     */
    private void handleCustomHoldExit(AsteriskChannel channel, boolean cleanVars)
    {
        logger.debug(new StringBuilder().append("Handling custom hold exit on channel {}").append(channel).toString());

        // This relies on the link set up by handleCustomHoldEntry: the channel's linked channel
        // is the faux hold channel bound to a peer. Without a linked channel nothing is done.
        AsteriskChannel localHoldChannel = channel.getLinkedChannel();
        if (localHoldChannel == null)
        {
            return;
        }
        // The peer is read before the links are cleared. The faux channel is then unbound from
        // that peer and removed with a REMOVE event.
        AsteriskPeer asteriskPeer = localHoldChannel.getAsteriskPeer();
        
        localHoldChannel.setLinkedChannel(null);
        channel.setLinkedChannel(null);
        
        asteriskPeer.removeBoundChannel(localHoldChannel);
        removeAsteriskChannel(localHoldChannel);
        
        if (cleanVars)
        {
            // The three SetVar actions are only queued on the executor here. This catch covers
            // failures to queue; results reported by Asterisk go to the ignoring callback.
            try {
                sendAsteriskSetVarAction(channel.getAsteriskServerHashId(), channel.getName(),
                    "c-x-3-operator-panel-hold-peer", "", null);
                sendAsteriskSetVarAction(channel.getAsteriskServerHashId(), channel.getName(),
                    "c-x-3-operator-panel-hold-peer-name", "", null);
                sendAsteriskSetVarAction(channel.getAsteriskServerHashId(), channel.getName(),
                    "c-x-3-operator-panel-hold-peer-number", "", null);
            } catch (Exception e) {
                logger.error("Failed to remove custom hold variables", e);
            }
        }
    }

    /**
     * Makes masqChannel take the place of originalChannel. The pair is recorded in
     * masqRelationships, the masq channel moves to the original's peer, its variables are replaced
     * by the original's, a Local masq channel is paired again, and the two are cross-referenced as
     * replacing and replaced.
     */
    private void masqChannels(AsteriskChannel masqChannel, AsteriskChannel originalChannel)
    {
        masqRelationships.put(masqChannel, originalChannel);
        AsteriskPeer peer;
        // remove the binding for masq channel
        if ((peer = masqChannel.getAsteriskPeer()) != null)
        {
            // The masq channel's own peer binding is dropped before the original's peer is taken,
            // so it ends up bound to the original's peer or to none.
            peer.removeBoundChannel(masqChannel);
            masqChannel.setAsteriskPeer(null);
        }
        // attach the binding for originalChannel channel
        if ((peer = originalChannel.getAsteriskPeer()) != null)
        {
            masqChannel.setAsteriskPeer(peer);
            peer.addBoundChannel(masqChannel);
        }
        // remove all the masqChannel variables
        for (AsteriskVariable variable : masqChannel.getVariables())
        {
            // Every existing variable is set to null before the original's values are copied. Keys
            // the original lacks therefore end up null instead of keeping the masq channel's
            // values.
            masqChannel.setVariable(variable.getKey(), null);
        }
        // set the master channel variables
        for (AsteriskVariable variable : originalChannel.getVariables())
        {
            masqChannel.setVariable(variable.getKey(), variable.getValue());
        }
        
        if (masqChannel.getChannelTechnology() == AsteriskChannel.Technology.LOCAL)
        {
            // unbind and rebind replaced channel local channels
            masqChannel.setRelativeLocalChannel(null);
            // The relative link is cleared so that bindLocalChannel searches again from the
            // channel's current name. Only this side's field is cleared; the former partner's
            // back-reference is not.
            bindLocalChannel(masqChannel);
        }
        originalChannel.setReplacedByChannel(masqChannel);
        masqChannel.setReplacingChannel(originalChannel);
    }

    private void sendAsteriskSetVarAction(String asteriskServerHashId, String channelName, String variable, String value, RequestClient.Callback callback)
    {
        // The action is built on the calling thread and sent later from the task executor, so this
        // method returns at once. A null callback is replaced with ignoreCallback, so replies and
        // errors are dropped.
        final SetVarAction setVarAction = new SetVarAction(channelName, variable, value);
        
        final RequestClient.Callback internalCallBack = callback != null ? callback : ignoreCallback;

        // execute the request asynchronously
        asteriskManager.getTaskExecutorService().execute(
                () -> asteriskManager.getRequestClient().send(
                        "com.evleren.panel.proxy.asterisk.manageraction",
                        new ManagerMessageRequest(
                                asteriskServerHashId,
                                setVarAction),
                        internalCallBack));
    }

    /**
     * A shared callback that discards both replies and exceptions; it is used for every SetVar
     * action sent without its own callback.
     */
    private final static RequestClient.Callback ignoreCallback = new RequestClient.Callback()
    {
        @Override
        public void onSuccess(Reply reply)
        {
            // ignore
        }

        @Override
        public void onException(Exception exception)
        {
            // ignore
        }
    };
    
    private void loadChannelVariables(final AsteriskChannel channel)
    {
        // When a non-blank tenant id is configured, variables are loaded only for channels whose
        // name contains it. With no tenant id, or a blank one, every channel is loaded.
        String tenantId = asteriskManager.getAsteriskConfigurationModel().getTenantId();
        if (tenantId != null &&
            tenantId.trim().isEmpty() == false &&
            channel.getName().contains(tenantId) == false)
        {
            return;
        }

        // Runs the CLI command "dialplan show chanvar <name>" through a Command action. Its output
        // lines are parsed as name=value pairs.
        final CommandAction commandAction =
            new CommandAction(
                new StringBuilder()
                    .append("dialplan show chanvar ")
                    .append(channel.getName())
                    .toString());
        final ManagerMessageRequest request =
            new ManagerMessageRequest(channel.getAsteriskServerHashId(), commandAction);
        
        // This callback is what applies the variables. It runs only when the reply arrives, so by
        // then the channel may already be in the collection, or even removed.
        final RequestClient.Callback callback = new RequestClient.Callback()
        {
            @Override
            public void onSuccess(Reply reply)
            {
                ManagerMessageReply managerMessageRequestReply = (ManagerMessageReply)reply;
                
                CommandResponse commandResponse = (CommandResponse)managerMessageRequestReply.getManagerResponse();
                // An empty result means there is nothing to parse. Otherwise the first line is
                // dropped before parsing, so it is never taken as a variable.
                if (commandResponse.getResult().isEmpty())
                {
                    return;
                }
                // The line is removed from the response's own result list, so the loop below,
                // which reads the same list again, starts at the second line.
                commandResponse.getResult().remove(0);
                
                channel.setLocked(true);
                for (String line : ((CommandResponse)managerMessageRequestReply.getManagerResponse()).getResult())
                {
                    // split with limit 2 keeps any '=' inside the value, so A=b=c gives name A and
                    // value b=c. A line without '=', or with an empty value such as A=, gives
                    // null.
                    String[] parts = line.split("=", 2);
                    String value = parts.length >= 2 && parts[1] != null && !parts[1].equals("") ? parts[1] : null;
                    logger.debug(
                        new StringBuilder()
                            .append("Setting channel variable ")
                            .append(parts[0])
                            .append("=")
                            .append(value)
                            .append(" on channel ")
                            .append(channel.getChannelId())
                            .toString());
                    channel.setVariable(parts[0], value);
                }
                channel.setLocked(false);
            }
            
            @Override
            public void onException(Exception exception)
            {
                logger.error("Exception loading asterisk channel variables: ", exception);
            }
        };
        
        // execute the request to the proxy
        asteriskManager.getTaskExecutorService().execute(() ->
            asteriskManager.getRequestClient().send("com.evleren.panel.proxy.asterisk.manageraction", request, callback));
    }

    private void bindChannelToPeer(AsteriskChannel channel)
    {
        // Channels of unknown or Local technology get no peer. Others are matched by peer name:
        // the technology's string form, a slash and the peer id. A channel whose technology prints
        // as SIP with peer id 100 looks up SIP/100.
        if (channel.getChannelTechnology() != AsteriskChannel.Technology.UNKNOWN && channel.getChannelTechnology() != AsteriskChannel.Technology.LOCAL )
        {
            AsteriskPeer peer = asteriskManager.getAsteriskPeerManager().getAsteriskPeers()
                    .get("peerName", channel.getChannelTechnology() + "/" +channel.getChannelPeerId());
            if (peer != null)
            {
                // Binding is skipped when the channel already points at this peer, so a repeated
                // call does not add it to the peer twice.
                if (peer != channel.getAsteriskPeer())
                {
                    logger.debug("Binding channel {} to peer {}", channel, peer);
                    channel.setAsteriskPeer(peer);
                    peer.addBoundChannel(channel);
                }
            }
            else
            {
                logger.error("Failed to locate binding peer for channel with name {}", channel.getName());
            }
        }
        // This is marked done in every case, including Local, unknown and not-found peers. The
        // flag means an attempt was made, not that a peer was found.
        channel.setPeerBindingResolved(true);
    }
}
