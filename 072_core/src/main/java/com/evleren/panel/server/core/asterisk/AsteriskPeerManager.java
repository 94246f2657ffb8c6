/*
 * Keeps the set of Asterisk peers, keyed by a "peerName" of the form "technology/name", and keeps
 * their registration, device state and presence up to date from manager events. Peers are created
 * only through the public PeerEntryEvent handler, which returns the existing or new peer.
 * eventRouter only updates peers that already exist, and status for an unknown peer is logged and
 * dropped. Additions and removals fire ADD and REMOVE collection changes under "asteriskPeer", and
 * stop shuts down the peer collection.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.model.AsteriskPresenceState;
import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.asteriskjava.manager.event.ExtensionStatusEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.PeerEntryEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.asteriskjava.manager.event.PresenceStatusEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskPeerManager extends ModelObject {

    private final AsteriskManager asteriskManager;

    private final BaseIndexedCollection<AsteriskPeer> asteriskPeers;

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(AsteriskPeerManager.class);

    public AsteriskPeerManager(AsteriskManager asteriskManager) {
        this.asteriskManager = asteriskManager;
        this.asteriskPeers = new BaseIndexedCollection<AsteriskPeer>(AsteriskPeer.class);
    }

    public synchronized void start() {

    }

    public synchronized void stop() {
        this.asteriskPeers.shutdown();
    }

    /**
     * ADD is fired only after the add succeeds, because both run in one try; a failing add is
     * logged and swallowed.
     */
    private void addAsteriskPeer(AsteriskPeer asteriskPeer) {
        logger.debug("Adding asterisk peer " + asteriskPeer.getPeerName());
        try {
            this.asteriskPeers.add(asteriskPeer);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskPeer",
                    asteriskPeer);
        } catch (Exception e) {
            logger.error("Failed to add peer", e);
        }
    }

    public void removeAsteriskPeer(AsteriskPeer asteriskPeer) {
        logger.debug("Removing asterisk peer " + asteriskPeer.getPeerName());
        try {
            asteriskPeers.remove(asteriskPeer);
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskPeer",
                    asteriskPeer);
        } catch (Exception e) {
            logger.error("Failed to remove peer", e);
        }
    }

    /**
     * Removes every peer tagged with the connection's hash id, firing one REMOVE each.
     */
    public void removeAllPeersForServerConnection(AsteriskServerConnection asteriskServerConnection) {
        Set<AsteriskPeer> serverPeers = this.asteriskPeers.getAll("asteriskServerHashId",
                asteriskServerConnection.getHashId());
        for (AsteriskPeer peer : serverPeers) {
            removeAsteriskPeer(peer);
        }
    }

    public IndexedCollection<AsteriskPeer> getAsteriskPeers() {
        return this.asteriskPeers;
    }

    public synchronized void eventRouter(String asteriskServerHash, ManagerEvent event) {
        logger.debug("Handling event: {}", event);

        if (event instanceof PeerStatusEvent) {
            handleEvent(asteriskServerHash, (PeerStatusEvent) event);
        } else if (event instanceof ExtensionStatusEvent) {
            handleEvent(asteriskServerHash, (ExtensionStatusEvent) event);
        } else if (event instanceof PresenceStatusEvent) {
            handleEvent(asteriskServerHash, (PresenceStatusEvent) event);
        }
    }

    /**
     * Channel type "SIP" and object name "100" give peer name "SIP/100"; an existing peer is
     * returned as is, with none of its fields refreshed.
     */
    public AsteriskPeer handleEvent(String asteriskServerHash, PeerEntryEvent event) {
        logger.debug("Handling PeerEntryEvent: {}", event);
        String peerName = new StringBuilder(String.valueOf(event.getChannelType())).append("/")
                .append(event.getObjectName()).toString();
        AsteriskPeer peer = asteriskPeers.get("peerName", peerName);
        if (peer == null) {
            // The address is null when it is missing or reported as "-none-".
            String ipAddress = event.getIpAddress() != null
                    && (!event.getIpAddress().equals("-none-") ? event.getIpAddress() : null) != null ? event
                    .getIpAddress() : null;
            // A peer counts as registered only with a non-null status other than "UNREACHABLE" and
            // a known address.
            boolean registered = event.getStatus() != null && !event.getStatus().equals("UNREACHABLE")
                    && ipAddress != null;
            peer = new AsteriskPeer(asteriskServerHash, event.getChannelType(), event.getObjectName(), ipAddress,
                    event.getPort(), registered);
            addAsteriskPeer(peer);
        }

        return peer;
    }

    private void handleEvent(String asteriskServerHash, PeerStatusEvent event) {
        logger.debug("Handling PeerStatusEvent: {}", event);
        AsteriskPeer peer = null;
        if ((peer = this.asteriskPeers.get("peerName", event.getPeer())) == null) {
            logger.error("Failed to locate asterisk peer with name " + event.getPeer());
            return;
        }

        // Every status except the three listed counts as registered, so "Registered" or
        // "Reachable" give true; the comparison is case-sensitive.
        boolean registered = !event.getPeerStatus().equals("Unregistered") && !event.getPeerStatus().equals("Rejected")
                && !event.getPeerStatus().equals("Unreachable");
        logger.debug("Updating registration status to " + event.getPeerStatus() + "("
                + (registered ? "Registered" : "Unregistered") + ")" + " on peer " + event.getPeer());
        peer.setRegistered(registered);
        peer.setIp(event.getAddress());
        peer.setPort(event.getPort());
    }

    private void handleEvent(String asteriskServerHash, ExtensionStatusEvent event) {
        logger.debug("Handling ExtensionStatusEvent: {}", event);
        if (event.getHint() == null) {
            return;
        }
        // Only the text before the first comma lists devices, joined by "&"; a hint of
        // "SIP/100&SIP/101,X" sets state on SIP/100 and SIP/101. A hint of just "," splits to an
        // empty array, hence the length check.
        String[] stateIds = event.getHint().split(",");
        if (stateIds.length == 0) {
            return;
        }
        for (String deviceStateId : stateIds[0].split("&")) {
            AsteriskPeer asteriskPeer = this.asteriskPeers.get("peerName", deviceStateId);
            if (asteriskPeer != null) {
                // Device names not known as peers are skipped without logging.
                AsteriskPeer.State state = AsteriskPeer.translateState(event.getStatus());
                logger.debug("Setting state on asterisk peer {} to {}", asteriskPeer, state);
                asteriskPeer.setState(state);
            }
        }
    }

    private void handleEvent(String asteriskServerHash, PresenceStatusEvent event) {
        logger.debug("Handling PresenceStatusEvent: {}", event);
        // Every "letters/alphanumerics" token in the hint is taken as a peer name; "SIP/100-a"
        // yields "SIP/100", and text without a slash yields nothing.
        Pattern pattern = Pattern.compile("[a-zA-Z]+/[a-zA-Z0-9]+");
        Matcher matcher = pattern.matcher(event.getHint());
        while (matcher.find()) {
            setAsteriskPresenceState(matcher.group(0), event.getStatus(), event.getSubtype(), event.getMessage());
        }
    }

    public void setAsteriskPresenceState(String peerName, String status, String subtype, String message) {
        logger.debug("Setting presence state on {}. Status: {} SubType: {} Message {}", new Object[] {
                peerName, status, subtype, message });
        AsteriskPeer peer = null;
        if ((peer = this.asteriskPeers.get("peerName", peerName)) == null) {
            logger.error("Failed to locate asterisk peer with name " + peerName);
            return;
        }

        // The "not_set" status clears presence; any other status replaces it with a new state
        // stamped with the current time.
        if (status.equals("not_set")) {
            peer.setPresenceState(null);
            return;
        }

        peer.setPresenceState(new AsteriskPresenceState(subtype, status, message, System.currentTimeMillis()));
    }
}
