/*
 * Keeps a live model of Asterisk parking lots and the calls parked in them, built from manager
 * events routed in through routeEvent. Park events resolve the parked channel and the parker's
 * peer through the AsteriskManager's channel and peer managers, then add the call, creating the
 * lot on its first call. Unpark, give-up and timeout events remove the call, and a lot is dropped
 * as soon as its last call leaves or its server's state is cleaned. While a channel is parked,
 * this manager listens to its "replacedByChannel" property and moves that listener whenever a swap
 * or replacement re-points the parked call. Creating and dropping a lot fire ADD and REMOVE
 * collection changes under "asteriskParkingLot".
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskParkedCall;
import com.evleren.panel.lib.asterisk.model.AsteriskParkingLot;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.ParkedCallEntryEvent;
import org.asteriskjava.manager.event.ParkedCallEvent;
import org.asteriskjava.manager.event.ParkedCallGiveUpEvent;
import org.asteriskjava.manager.event.ParkedCallSwapEvent;
import org.asteriskjava.manager.event.ParkedCallTimeOutEvent;
import org.asteriskjava.manager.event.UnparkedCallEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a listener only on the channels of parked calls, so propertyChange always receives
 * a channel replacement.
 */
public class AsteriskParkingLotManager extends ModelObject implements PropertyChangeListener {

    private static final long serialVersionUID = 1228158546119063877L;

    private static Logger logger = LoggerFactory.getLogger(AsteriskParkingLotManager.class);

    private final AsteriskManager asteriskManager;

    /**
     * Lots are looked up by "name" alone and by "asteriskServerHashId", so a lot name is treated
     * as unique across all connected servers.
     */
    private final BaseIndexedCollection<AsteriskParkingLot> asteriskParkingLots = new BaseIndexedCollection<AsteriskParkingLot>(
            AsteriskParkingLot.class);

    public AsteriskParkingLotManager(AsteriskManager asteriskManager) {
        this.asteriskManager = asteriskManager;
    }

    /**
     * Each parked call's channel listener is detached before the lot goes, so later replacements
     * of those channels no longer reach this manager; the parked calls themselves stay inside the
     * lot object.
     */
    private void removeAsteriskParkingLot(AsteriskParkingLot parkingLot) {
        logger.debug("Removing asterisk parking lot {}", parkingLot);
        for (AsteriskParkedCall parkedCall : parkingLot.getParkedCalls().values()) {
            parkedCall.getAsteriskChannel().removePropertyChangeListener("replacedByChannel", this);
        }
        this.asteriskParkingLots.remove(parkingLot);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskParkingLot",
                parkingLot);
    }

    /**
     * The channel is resolved before the lot is created and ADD is fired, so a failed channel
     * lookup leaves no lot behind.
     */
    private void addParkedCallToParkingLot(String asteriskServerHash, String parikingLot, String channelId,
            String channelName, String from, String exten, int timeout) {

        // The unique id is preferred when the event carries one, and the channel name is only the
        // fallback; either lookup failing drops the event.
        AsteriskChannel parkedChannel = null;
        if (channelId != null) {
            if ((parkedChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels()
                    .get("channelId", channelId)) == null) {
                logger.error("Failed to locate asterisk channel with id " + channelId);
                return;
            }
        } else {
            if ((parkedChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels()
                    .get("name", channelName)) == null) {
                logger.error("Failed to locate asterisk channel with name " + channelName);
                return;
            }
        }

        AsteriskParkingLot asteriskParkingLot = this.asteriskParkingLots.get("name", parikingLot);
        if (asteriskParkingLot == null) {
            logger.debug("Adding asterisk parking lot {}", parikingLot);
            asteriskParkingLot = new AsteriskParkingLot(asteriskServerHash, parikingLot);
            this.asteriskParkingLots.add(asteriskParkingLot);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskParkingLot",
                    asteriskParkingLot);
        }

        // A second park event for a channel already in this lot is ignored, so repeated events
        // never add the same call twice.
        if (asteriskParkingLot.getParkedCalls().containsIndex("asteriskChannel", parkedChannel)) {
            return;
        }

        // The parker is first tried directly as a peer name; if that fails, the name is parsed as
        // a channel name below.
        AsteriskPeer parkingPeer = this.asteriskManager.getAsteriskPeerManager().getAsteriskPeers()
                .get("peerName", from);
        if (parkingPeer == null) {
            // Parse the parker's name as a channel name to derive its peer
            AsteriskChannel parkingChannel = new AsteriskChannel(asteriskServerHash, "", from, "", "", "", "", null, 0L);
            // Unknown and local technologies have no matching peer, so no lookup is made; the
            // parker peer may stay null and the call is still added.
            if (parkingChannel.getChannelTechnology() != AsteriskChannel.Technology.UNKNOWN
                    && parkingChannel.getChannelTechnology() != AsteriskChannel.Technology.LOCAL) {
                parkingPeer = this.asteriskManager.getAsteriskPeerManager().getAsteriskPeers()
                        .get("peerName",
                                parkingChannel.getChannelTechnology() + "/" + parkingChannel.getChannelPeerId());
                if (parkingPeer == null) {
                    logger.error("Failed to locate parker peer for {}", from);
                }
            }
        }

        try {
            logger.debug("Adding parked call " + parkedChannel.getName() + "(" + parkedChannel.getChannelId() + ")"
                    + " to parking lot " + asteriskParkingLot.getName());
            // The listener and container are set before the call is added, so a replacement
            // arriving right after the add already finds the call.
            parkedChannel.addPropertyChangeListener("replacedByChannel", this);
            parkedChannel.setContainer(asteriskParkingLot);
            // Expiry is start time plus timeout seconds in milliseconds, widened to long first so
            // the product cannot overflow int; a timeout of 45 gives now + 45000.
            asteriskParkingLot.addParkedCall(new AsteriskParkedCall(asteriskParkingLot, asteriskServerHash, exten,
                    parkedChannel, parkingPeer, System.currentTimeMillis(), System.currentTimeMillis()
                            + (((long) timeout) * 1000L)));
        } catch (Exception e) {
            logger.error("Failed to add parked call", e);
        }
    }

    /**
     * A missing lot, channel or parked call makes this a silent no-op, so duplicate remove events
     * are harmless.
     */
    private void removeParkedCallFromParkingLot(String parkingLot, String channelId) {

        AsteriskParkingLot asteriskParkingLot = this.asteriskParkingLots.get("name", parkingLot);

        if (asteriskParkingLot == null) {
            return;
        }

        AsteriskChannel parkedChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels()
                .get("channelId", channelId);

        if (parkedChannel == null) {
            return;
        }

        AsteriskParkedCall asteriskParkedCall = asteriskParkingLot.getParkedCalls().get("asteriskChannel",
                parkedChannel);
        if (asteriskParkedCall == null) {
            // If the channel was replaced while parked, the call is filed under the replacing
            // channel, so a single replacement hop is tried.
            if (parkedChannel.getReplacedByChannel() != null) {
                asteriskParkedCall = asteriskParkingLot.getParkedCalls().get("asteriskChannel",
                        parkedChannel.getReplacedByChannel());
            }
            if (asteriskParkedCall == null) {
                return;
            }
        }

        logger.debug("Removing parked call {} from parking lot {}", asteriskParkedCall, parkingLot);

        asteriskParkedCall.getAsteriskChannel().removePropertyChangeListener("replacedByChannel", this);
        parkedChannel.setContainer(null);
        asteriskParkingLot.removeParkedCall(asteriskParkedCall);

        // Lots exist only while they hold calls; removing the last call also fires the lot's
        // REMOVE.
        if (asteriskParkingLot.getParkedCalls().size() == 0) {
            removeAsteriskParkingLot(asteriskParkingLot);
        }
    }

    public IndexedCollection<AsteriskParkingLot> getAsteriskParkingLots() {
        return this.asteriskParkingLots;
    }

    /**
     * Called when a server connection's state is reset: every lot tagged with that server hash is
     * removed, firing one REMOVE per lot and detaching its channel listeners.
     */
    public void cleanAsteriskConnectionState(String asteriskServerHash) {
        Set<AsteriskParkingLot> serverParkingLots = asteriskParkingLots.getAll("asteriskServerHashId",
                asteriskServerHash);
        for (AsteriskParkingLot asteriskParkingLot : serverParkingLots) {
            removeAsteriskParkingLot(asteriskParkingLot);
        }
    }

    /**
     * Synchronized so events are applied one at a time; events of other types fall through every
     * branch and are ignored.
     */
    public synchronized void routeEvent(String asteriskServerHash, ManagerEvent event) {

        if (event instanceof ParkedCallEntryEvent) {
            handleEvent(asteriskServerHash, (ParkedCallEntryEvent) event);
        } else if (event instanceof ParkedCallEvent) {
            handleEvent(asteriskServerHash, (ParkedCallEvent) event);
        } else if (event instanceof UnparkedCallEvent) {
            handleEvent(asteriskServerHash, (UnparkedCallEvent) event);
        } else if (event instanceof ParkedCallGiveUpEvent) {
            handleEvent(asteriskServerHash, (ParkedCallGiveUpEvent) event);
        } else if (event instanceof ParkedCallTimeOutEvent) {
            handleEvent(asteriskServerHash, (ParkedCallTimeOutEvent) event);
        } else if (event instanceof ParkedCallSwapEvent) {
            handleEvent(asteriskServerHash, (ParkedCallSwapEvent) event);
        }
    }

    private void handleEvent(String asteriskServerHash, ParkedCallEntryEvent event) {
        logger.debug("Handling ParkedCallEntryEvent {}", event);
        addParkedCallToParkingLot(asteriskServerHash, event.getParkingLot(), event.getUniqueId(), event.getChannel(),
                event.getFrom(), event.getExten(), event.getTimeout());
    }

    private void handleEvent(String asteriskServerHash, ParkedCallEvent event) {
        logger.debug("Handling ParkedCallEvent {}", event);
        addParkedCallToParkingLot(asteriskServerHash, event.getParkingLot(), event.getUniqueId(), event.getChannel(),
                event.getFrom(), event.getExten(), event.getTimeout());
    }

    /**
     * The unpark event is handled by channel name instead of lot name, so every lot is scanned and
     * the first one holding the channel is used.
     */
    private void handleEvent(String asteriskServerHash, UnparkedCallEvent event) {
        logger.debug("Handling UnparkedCallEvent {}", event);

        AsteriskChannel parkedChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels()
                .get("name", event.getChannel());

        if (parkedChannel == null) {
            return;
        }

        String parkingLotName = null;
        for (AsteriskParkingLot asteriskParkingLot : this.asteriskParkingLots.values()) {
            if (asteriskParkingLot.getParkedCalls().containsIndex("asteriskChannel", parkedChannel)) {
                parkingLotName = asteriskParkingLot.getName();
                break;
            }
        }

        if (parkingLotName == null) {
            return;
        }

        // The channel's id is passed on so removal goes through the same path as give-up and
        // timeout.
        removeParkedCallFromParkingLot(parkingLotName, parkedChannel.getChannelId());
    }

    private void handleEvent(String asteriskServerHash, ParkedCallGiveUpEvent event) {
        logger.debug("Handling ParkedCallGiveUpEvent {}", event);
        // Give-up and timeout both carry the lot name and unique id, so they map straight onto
        // removal.
        removeParkedCallFromParkingLot(event.getParkingLot(), event.getUniqueId());
    }

    private void handleEvent(String asteriskServerHash, ParkedCallTimeOutEvent event) {
        logger.debug("Handling ParkedCallTimeOutEvent {}", event);
        removeParkedCallFromParkingLot(event.getParkingLot(), event.getUniqueId());
    }

    /**
     * The call is found by its space number through the "lot" index, and the new channel by the
     * parkee's unique id; any missing piece throws IllegalStateException out of routeEvent.
     */
    private void handleEvent(String asteriskServerHash, ParkedCallSwapEvent event) {
        logger.debug("Handling ParkedCallSwapEvent {}", event);
        AsteriskParkingLot parkingLot = this.asteriskParkingLots.get("name", event.getParkinglot());
        if (parkingLot == null) {
            throw new IllegalStateException("Failed to locate parking lot " + event.getParkinglot());
        }
        AsteriskParkedCall parkedCall = parkingLot.getParkedCalls().get("lot", event.getParkingSpace());
        if (parkedCall == null) {
            throw new IllegalStateException("Failed to locate parked call in lot number " + event.getParkingSpace());
        }
        AsteriskChannel replacingChannel = this.asteriskManager.getAsteriskChannelManager().getAsteriskChannels()
                .get("channelId", event.getParkeeUniqueid());
        if (replacingChannel == null) {
            throw new IllegalStateException("Failed to locate replacing channel" + event.getParkeeUniqueid());
        }
        logger.debug("Replacing channel for parked call {} with {}", parkedCall, replacingChannel);
        // The listener moves with the call, so only the channel currently holding the call is
        // watched.
        parkedCall.getAsteriskChannel().removePropertyChangeListener("replacedByChannel", this);
        parkedCall.setAsteriskChannel(replacingChannel);
        replacingChannel.addPropertyChangeListener("replacedByChannel", this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The source is the channel being replaced and the new value is its replacement.
        AsteriskChannel replacedChannel = (AsteriskChannel) evt.getSource();
        AsteriskChannel replacingChannel = (AsteriskChannel) evt.getNewValue();
        // Only the first parked call referring to the old channel is re-pointed, and watching
        // moves to the replacement so later replacements in a chain keep being followed.
        for (AsteriskParkingLot parkingLot : this.asteriskParkingLots.values()) {
            AsteriskParkedCall asteriskParkedCall = parkingLot.getParkedCalls().get("asteriskChannel",
                    replacedChannel);
            if (asteriskParkedCall != null) {
                logger.debug("Replacing channel for parked call {} with {}", asteriskParkedCall, replacingChannel);
                asteriskParkedCall.setAsteriskChannel(replacingChannel);
                replacedChannel.removePropertyChangeListener("replacedByChannel", this);
                replacingChannel.addPropertyChangeListener("replacedByChannel", this);
                return;
            }
        }
        logger.error("Failed to update parked call channel: Parked call referenced by channel "
                + replacedChannel.getName());
    }
}
