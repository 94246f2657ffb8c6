/*
 * Keeps the panel's PBX-model parking lots in step with Asterisk parking lot configuration entries
 * and with the Asterisk parking lots and parked calls reported by the parking lot manager. Each
 * configuration entry creates a ParkingLot in the core server model. An Asterisk lot whose name
 * equals that configuration's identifier is then bound to it, and each of its parked calls becomes
 * a CallSegment, marked with a ParkedCallSegment, inside that ParkingLot. Whichever of the two
 * arrives second does the binding. Listeners registered in the constructor drive every change, and
 * the paired maps below record the links in both directions, so each pair must be written and
 * cleared together.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskParkedCall;
import com.evleren.panel.lib.asterisk.model.AsteriskParkingLot;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.ParkedCallSegment;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.model.Variable;
import com.evleren.panel.lib.util.BidirectionalMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParkingLotDriver implements CallSegmentDriver.CallSegmentReplacementListener {
	
	/**
	 * Turns Asterisk parking lot ADD and REMOVE events from the parking lot manager into bind and
	 * unbind work. Other event types are ignored. Exceptions are logged and go no further than
	 * this listener.
	 */
	private class AsteriskParkingLotManagerCollectionListener implements CollectionChangeListener {
		
        public void collectionChange(CollectionChangeEvent event) {
        	switch(event.getType()) {
	        	case ADD: {
		        	try {
		        		addAsteriskParkingLot((AsteriskParkingLot)event.getValue());
		        	}
		        	catch(Exception ex) {
		        		logger.error("Failed to add asterisk parking lot", ex);
		        	}
	        		break;
	        	}
	        	case REMOVE: {
	        		try {
	        			removeAsteriskParkingLot((AsteriskParkingLot)event.getValue());
	        		}
	        		catch(Exception ex) {
	        			logger.error("Failed to remove asterisk parking lot", ex);
	        		}
	        		break;
	        	}
	        	default:
	        		break;
        	}
         }
    }

	/**
	 * Registered only on bound Asterisk lots, from bindParkingLot. The event source is the lot and
	 * the value is the parked call, so both handlers get the lot without any map lookup.
	 */
	private class AsteriskParkingLotCollectionListener implements CollectionChangeListener {
		
        public void collectionChange(CollectionChangeEvent event) {
        	switch(event.getType()) {
	        	case ADD: {
		        	try {
		        		addAsteriskParkedCallToAsteriskParkingLot((AsteriskParkingLot)event.getSource(), (AsteriskParkedCall)event.getValue());
		        	}
		        	catch(Exception ex) {
		        		logger.error("Failed to add parked call to asterisk parking lot", ex);
		        	}
	        		break;
	        	}
	        	case REMOVE: {
	        		try {
	        			removeAsteriskParkedCallFromAsteriskParkingLot((AsteriskParkingLot)event.getSource(), (AsteriskParkedCall)event.getValue());
	        		}
	        		catch(Exception ex) {
	        			logger.error("Failed to remove parked call from asterisk parking lot", ex);
	        		}
	        		break;
	        	}
	        	default:
	        		break;
        	}
         }
    }
	
	/**
	 * Deferred completion for a parked call on a Local channel. It keeps the lot and the call so
	 * the add can finish with whatever channel the resolver reports. The resolver itself is found
	 * again and destroyed through asteriskParkedCallStreamResolvers.
	 */
	private class ParkedCallStreamResolveListener implements IChannelStreamResloveListener {
		
        private final AsteriskParkingLot asteriskParkingLot;
        private final AsteriskParkedCall asteriskParkedCall;
        
        public ParkedCallStreamResolveListener(AsteriskParkingLot asteriskParkingLot, AsteriskParkedCall asteriskParkedCall) {
        	this.asteriskParkingLot = asteriskParkingLot;
        	this.asteriskParkedCall = asteriskParkedCall;
        }
        
		public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel) {
            try {
        		doAddAsteriskParkedCallToAsteriskParkingLot(asteriskParkingLot, asteriskParkedCall, asteriskChannel);
            }
            catch(AsteriskDriverException ex) {
            	logger.error("Failed to add asterisk parked call to parking lot", ex);
            }
		}
	}

	/**
	 * Handles a change of a parked call's "asteriskChannel" property by moving the parking state
	 * to the call segment of the new channel. Nothing happens unless both segments are known. For
	 * example, a call still waiting on its resolver has no map entry yet, so it is skipped.
	 */
	private class AsteriskChannelParkedCallListener implements PropertyChangeListener {
		
        public void propertyChange(PropertyChangeEvent evt) {
        	AsteriskParkedCall asteriskParkedCall = (AsteriskParkedCall)evt.getSource();
        	CallSegment oldCallSegment = asteriskParkedCallToCallSegmentMap.getValue(asteriskParkedCall);
        	CallSegment newCallSegment = asteriskDriver.getCallSegmentDriver().getCallSegmentFromAsteriskChannel((AsteriskChannel)evt.getNewValue());
        	if(newCallSegment != null && oldCallSegment != null) {
        		swapParkedCallCallSegments(oldCallSegment, newCallSegment);
        	}
         }
    }
	
	/**
	 * Registered under the "parkingLot" key of the configuration model, so its values are parking
	 * lot configuration entries rather than live lots.
	 */
	private class AsteriskParkingLotConfigurationCollectionListener implements CollectionChangeListener {
		
        public void collectionChange(CollectionChangeEvent event) {
        	switch(event.getType()) {
	        	case ADD: {
		        	try {
		        		addAsteriskParkingLotConfiguration((AsteriskParkingLotConfiguration)event.getValue());
		        	}
		        	catch(Exception ex) {
		        		logger.error("Failed to add parked call to asterisk parking lot configuration", ex);
		        	}
	        		break;
	        	}
	        	case REMOVE: {
	        		try {
	        			removeAsteriskParkingLotConfiguration((AsteriskParkingLotConfiguration)event.getValue());
	        		}
	        		catch(Exception ex) {
	        			logger.error("Failed to remove parked call to asterisk parking lot configuration", ex);
	        		}
	        		break;
	        	}
	        	default:
	        		break;
        	}
         }
    }
	
	/**
	 * A name change only renames the existing ParkingLot. Bindings and parked calls are left
	 * alone.
	 */
	private class AsteriskParkingLotConfigurationNamePropertyListener implements PropertyChangeListener {
		
        public void propertyChange(PropertyChangeEvent event) {
	    	try {
	    		updateAsteriskParkingLotConfigurationDisplayName((AsteriskParkingLotConfiguration)event.getSource(), (String)event.getNewValue());
	    	}
	    	catch(Exception ex) {
	    		logger.error("Failed to update asterisk parking lot configuration display name", ex);
	    	}
         }
    }
	
	/**
	 * An identifier change can point the configuration at a different Asterisk lot, so it triggers
	 * a full remove and re-add instead of an in-place update.
	 */
	private class AsteriskParkingLotConfigurationIdentifierPropertyListener implements PropertyChangeListener {
		
        public void propertyChange(PropertyChangeEvent event) {
	    	try {
	    		updateAsteriskParkingLotConfigurationIdentifier((AsteriskParkingLotConfiguration)event.getSource(), (String)event.getNewValue());
	    	}
	    	catch(Exception ex) {
	    		logger.error("Failed to update asterisk parking lot configuration identifier", ex);
	    	}
         }
    }
	
	private static Logger logger = LoggerFactory.getLogger(ParkingLotDriver.class);
	
	private final AsteriskDriver asteriskDriver;
	/**
	 * Links Asterisk lots to model lots. bindParkingLot puts the entry in both this map and its
	 * reverse, and unbindParkingLot removes it from both.
	 */
	private final Map<AsteriskParkingLot, ParkingLot> asteriskParkingLotToParkingLotMap;
	private final Map<ParkingLot, AsteriskParkingLot> parkingLotToAsteriskParkingLotMap;
	private final AsteriskChannelParkedCallListener asteriskChannelParkedCallListener = new AsteriskChannelParkedCallListener();
	/**
	 * The call segment that currently stands for each parked call. Lookups run by key when a
	 * channel changes and by value in swapParkedCallCallSegments, so the entry must follow every
	 * swap.
	 */
	private final BidirectionalMap<AsteriskParkedCall, CallSegment> asteriskParkedCallToCallSegmentMap;
	/**
	 * Resolvers still pending for parked calls on Local channels. An entry is dropped when
	 * resolution completes or when the call leaves the lot.
	 */
	private final Map<AsteriskParkedCall, ChannelStreamResolver> asteriskParkedCallStreamResolvers;
	/**
	 * Links model lots to the configuration entries that created them. Written and cleared
	 * together with the reverse map on the next line.
	 */
	private final Map<ParkingLot, AsteriskParkingLotConfiguration> parkingLotToAsteriskParkingLotConfigurationMap;
	private final Map<AsteriskParkingLotConfiguration, ParkingLot> asteriskParkingLotConfigurationToParkingLotMap;
	private final AsteriskParkingLotManagerCollectionListener asteriskParkingLotManagerCollectionListener;
	private final AsteriskParkingLotCollectionListener asteriskParkingLotCollectionListener;
	private final AsteriskParkingLotConfigurationCollectionListener asteriskParkingLotConfigurationCollectionListener;
	private final AsteriskParkingLotConfigurationNamePropertyListener asteriskParkingLotConfigurationNamePropertyListener;
	private final AsteriskParkingLotConfigurationIdentifierPropertyListener asteriskParkingLotConfigurationIdentifierPropertyListener;

	/**
	 * Only builds state and registers listeners. Lots and configurations are handled through the
	 * listener methods, not swept here.
	 */
	public ParkingLotDriver(AsteriskDriver asteriskDriver) {
		this.asteriskDriver = asteriskDriver;
		this.asteriskParkingLotToParkingLotMap = new ConcurrentHashMap<AsteriskParkingLot, ParkingLot>();
		this.parkingLotToAsteriskParkingLotMap = new ConcurrentHashMap<ParkingLot, AsteriskParkingLot>();
		this.asteriskParkedCallStreamResolvers = new ConcurrentHashMap<AsteriskParkedCall, ChannelStreamResolver>();
		this.asteriskParkedCallToCallSegmentMap = new BidirectionalMap<AsteriskParkedCall, CallSegment>();
		this.parkingLotToAsteriskParkingLotConfigurationMap = new ConcurrentHashMap<ParkingLot, AsteriskParkingLotConfiguration>();
		this.asteriskParkingLotConfigurationToParkingLotMap = new ConcurrentHashMap<AsteriskParkingLotConfiguration, ParkingLot>();
		this.asteriskParkingLotManagerCollectionListener = new AsteriskParkingLotManagerCollectionListener();
		this.asteriskParkingLotCollectionListener = new AsteriskParkingLotCollectionListener();
		this.asteriskParkingLotConfigurationCollectionListener = new AsteriskParkingLotConfigurationCollectionListener();
		this.asteriskParkingLotConfigurationNamePropertyListener = new AsteriskParkingLotConfigurationNamePropertyListener();
		this.asteriskParkingLotConfigurationIdentifierPropertyListener = new AsteriskParkingLotConfigurationIdentifierPropertyListener();
		// Registration comes after every map and listener field is assigned, because the listeners
		// use those fields as soon as events arrive.
		this.asteriskDriver.getAsteriskManager().getAsteriskParkingLotManager().addCollectionChangeListener(asteriskParkingLotManagerCollectionListener);
		this.asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().addCollectionChangeListener("parkingLot", asteriskParkingLotConfigurationCollectionListener);
		this.asteriskDriver.getCallSegmentDriver().addCallSegmentReplacementListener(this);
	}
	
	public ParkingLot getParkingLotFromAsteriskParkingLot(AsteriskParkingLot asteriskParkingLot) {
		return asteriskParkingLotToParkingLotMap.get(asteriskParkingLot);
	}
	
	public AsteriskParkingLotConfiguration getAsteriskParkingLotConfigurationFromParkingLot(ParkingLot parkingLot) {
		return parkingLotToAsteriskParkingLotConfigurationMap.get(parkingLot);
	}
	
	/**
	 * Binds an Asterisk lot to the model lot of the configuration whose identifier equals the
	 * lot's name. With no such configuration the lot is ignored; a later configuration add binds
	 * it instead. A configuration that exists but has no model lot is reported as an error.
	 */
	private void addAsteriskParkingLot(AsteriskParkingLot asteriskParkingLot) throws Exception {
		AsteriskParkingLotConfiguration asteriskParkingLotConfiguration = null;
		if((asteriskParkingLotConfiguration = asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().getParkingLots().get("identifier", asteriskParkingLot.getName())) != null) {
			ParkingLot parkingLot = null;
			if((parkingLot = asteriskParkingLotConfigurationToParkingLotMap.get(asteriskParkingLotConfiguration)) == null) {
				throw new AsteriskDriverException("Failed to locate parking lot bound to asterisk parking lot configuration " + asteriskParkingLotConfiguration);
			}
			bindParkingLot(asteriskParkingLot, parkingLot);
		}
	}
	
	/**
	 * Lots that were never bound have no map entry and are skipped without error.
	 */
	private void removeAsteriskParkingLot(AsteriskParkingLot asteriskParkingLot) throws Exception {
		ParkingLot parkingLot = null;
		if((parkingLot = asteriskParkingLotToParkingLotMap.get(asteriskParkingLot)) != null) {
			unbindParkingLot(asteriskParkingLot, parkingLot);
		}
	}
	
	/**
	 * Entry point for both ADD events and bindParkingLot. The resolver is stored before resolve is
	 * called, so the map entry exists whenever the listener fires, even if that happens during
	 * resolve itself.
	 */
	private void addAsteriskParkedCallToAsteriskParkingLot(AsteriskParkingLot asteriskParkingLot, AsteriskParkedCall asteriskParkedCall) throws AsteriskDriverException {
		// Local channels are first resolved to their linked channel; the parked call is added once resolved
		if(asteriskParkedCall.getAsteriskChannel().getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) {
			logger.debug("Launching channel stream resolver on channel {} with type {}", asteriskParkedCall.getAsteriskChannel(), ChannelStreamResolver.Type.LINK);
			ParkedCallStreamResolveListener parkedCallStreamResolveListener = new ParkedCallStreamResolveListener(asteriskParkingLot, asteriskParkedCall);
			ChannelStreamResolver channelStreamResolver = new ChannelStreamResolver(ChannelStreamResolver.Type.LINK, parkedCallStreamResolveListener);
			asteriskParkedCallStreamResolvers.put(asteriskParkedCall, channelStreamResolver);
			channelStreamResolver.resolve(asteriskParkedCall.getAsteriskChannel());
		}
		else {
			doAddAsteriskParkedCallToAsteriskParkingLot(asteriskParkingLot, asteriskParkedCall, asteriskParkedCall.getAsteriskChannel());
		}
	}
	
	/**
	 * Finishes adding a parked call using the channel that actually carries the call. The steps
	 * are: drop any pending resolver, find the model lot, the call segment and the parked-by
	 * device, and build the ParkedCallSegment. The call is then recorded and placed in the lot. If
	 * a lookup throws, the resolver is already gone and the call is never added.
	 */
	private void doAddAsteriskParkedCallToAsteriskParkingLot(AsteriskParkingLot asteriskParkingLot, AsteriskParkedCall asteriskParkedCall, AsteriskChannel asteriskChannel) throws AsteriskDriverException {
		ChannelStreamResolver channelStreamResolver = null;
		if((channelStreamResolver = asteriskParkedCallStreamResolvers.get(asteriskParkedCall)) != null) {
			logger.debug("Destroying channel stream resolver for channel {} with type {}", asteriskParkedCall.getAsteriskChannel(), channelStreamResolver.getType());
			channelStreamResolver.destroy();
			asteriskParkedCallStreamResolvers.remove(asteriskParkedCall);
		}
		ParkingLot parkingLot = null;
		if((parkingLot = getParkingLotFromAsteriskParkingLot(asteriskParkingLot)) == null) {
			throw new AsteriskDriverException("Failed to locate parking lot for asterisk parking lot " + asteriskParkingLot);
		}
		CallSegment callSegment = null;
		if((callSegment = asteriskDriver.getCallSegmentDriver().getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
			throw new AsteriskDriverException("Failed to locate call segment for asterisk channel call" + asteriskChannel);
		}
		Device parkedByDevice = null;
		// A null parked-by peer is allowed and leaves parkedByDevice null. A non-null peer that
		// maps to no device is an error.
		if((asteriskParkedCall.getParkedBy() != null) && ((parkedByDevice = asteriskDriver.getDeviceDriver().getDeviceFromAsteriskPeer(asteriskParkedCall.getParkedBy())) == null)) {
			throw new AsteriskDriverException("Failed to locate parked by device for asterisk parked call " + asteriskParkedCall);
		}
		// The lot position comes from the Asterisk parked call, and the parked time is the moment
		// of this add, not the original park.
		ParkedCallSegment parkedCallSegment = new ParkedCallSegment(asteriskParkedCall.getLot(), parkingLot, System.currentTimeMillis(), parkedByDevice);
		parkedCallSegment.setParent(callSegment);
		// Must run before the two variables below are removed, because getParkedByCallerId reads
		// them.
		CallerId parkedByCallerId = getParkedByCallerId(callSegment, parkedByDevice);
		Variable var;
		// These variables are consumed once. After removal, a later recomputation, such as in
		// swapParkedCallCallSegments, falls back to the segment's last bound caller ID.
		if((var = callSegment.getVariables().get("key", "c-x-3-operator-panel-parked-by-name")) != null) {
			callSegment.removeVariable(var);
		}
		if((var = callSegment.getVariables().get("key", "c-x-3-operator-panel-parked-by-number")) != null) {
			callSegment.removeVariable(var);
		}
		parkedCallSegment.setParkedByCallerId(parkedByCallerId);
		// Recorded before the segment joins the lot, so channel-change and replacement handling
		// can find this parked call once it is visible.
		asteriskParkedCallToCallSegmentMap.put(asteriskParkedCall, callSegment);
		asteriskParkedCall.addPropertyChangeListener("asteriskChannel", asteriskChannelParkedCallListener);
		logger.debug("Setting parked call segment {} on call segment {}", parkedCallSegment, callSegment);
		// Set before addCallSegment, so the segment already carries its parking data when it
		// enters the lot.
		callSegment.setExtendedCallSegment(parkedCallSegment);
		logger.debug("Adding call segment {} to parking lot {}", callSegment, parkingLot);
		parkingLot.addCallSegment(callSegment);
	}
	
	/**
	 * Reverses doAddAsteriskParkedCallToAsteriskParkingLot. The pending resolver is destroyed
	 * first so a Local-channel resolution cannot add the call after it has left. A call still
	 * resolving has no segment mapping, so it ends in the exception below, which callers log.
	 */
	private void removeAsteriskParkedCallFromAsteriskParkingLot(AsteriskParkingLot asteriskParkingLot, AsteriskParkedCall asteriskParkedCall) throws AsteriskDriverException {
		ChannelStreamResolver channelStreamResolver = null;
		if((channelStreamResolver = asteriskParkedCallStreamResolvers.get(asteriskParkedCall)) != null) {
			logger.debug("Destroying channel stream resolver for channel {} with type {}", asteriskParkedCall.getAsteriskChannel(), channelStreamResolver.getType());
			channelStreamResolver.destroy();
			asteriskParkedCallStreamResolvers.remove(asteriskParkedCall);
		}
		ParkingLot parkingLot = null;
		if((parkingLot = getParkingLotFromAsteriskParkingLot(asteriskParkingLot)) == null) {
			throw new AsteriskDriverException("Failed to locate parking lot for asterisk parking lot " + asteriskParkedCall);
		}
		CallSegment callSegment = null;
		// removeByKey both fetches and clears the mapping, so a second removal of the same call
		// fails here.
		if((callSegment = asteriskParkedCallToCallSegmentMap.removeByKey(asteriskParkedCall)) == null) {
			throw new AsteriskDriverException("Failed to locate call segment for asterisk parked call " + asteriskParkedCall);
		}
		// Detached before the segment is removed, so a late channel change can no longer swap
		// segments for a call that has left.
		asteriskParkedCall.removePropertyChangeListener("asteriskChannel", asteriskChannelParkedCallListener);
		callSegment.setOnHold(false);
		logger.debug("Removing call segment {} from parking lot {}", callSegment, parkingLot);
		// Removed from the lot before its parking data is cleared, the reverse of the add order.
		parkingLot.removeCallSegment(callSegment);
		logger.debug("Un-setting parked call segment on call segment {}", callSegment);
		callSegment.setExtendedCallSegment(null);
	}

	/**
	 * Creates the model lot for a new configuration entry. Its property listeners are attached
	 * first. The new ParkingLot takes the configuration's name, identifier and id and is added to
	 * the core server model. The entry is recorded in both maps before any Asterisk lot named by
	 * the identifier is bound, because addAsteriskParkingLot looks the model lot up in the same
	 * map.
	 */
	private void addAsteriskParkingLotConfiguration(AsteriskParkingLotConfiguration asteriskParkingLotConfiguration) throws Exception {
		asteriskParkingLotConfiguration.addPropertyChangeListener("identifier", asteriskParkingLotConfigurationIdentifierPropertyListener);
		asteriskParkingLotConfiguration.addPropertyChangeListener("name", asteriskParkingLotConfigurationNamePropertyListener);
		ParkingLot parkingLot = new ParkingLot(asteriskParkingLotConfiguration.getName(), asteriskParkingLotConfiguration.getIdentifier());
		parkingLot.setConfigurationId(asteriskParkingLotConfiguration.getId());
		logger.debug("Creating parking lot for asterisk parking lot config {}", asteriskParkingLotConfiguration);
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().addParkingLot(parkingLot);
		logger.debug("Binding parking lot {} to asterisk parking lot config {}", parkingLot, asteriskParkingLotConfiguration);
		parkingLotToAsteriskParkingLotConfigurationMap.put(parkingLot, asteriskParkingLotConfiguration);
		asteriskParkingLotConfigurationToParkingLotMap.put(asteriskParkingLotConfiguration, parkingLot);
		AsteriskParkingLot asteriskParkingLot = null;
		if((asteriskParkingLot = asteriskDriver.getAsteriskManager().getAsteriskParkingLotManager().getAsteriskParkingLots().get("name", asteriskParkingLotConfiguration.getIdentifier())) != null) {
			bindParkingLot(asteriskParkingLot, parkingLot);
		}
	}
	
	/**
	 * Listeners are removed before the lookup, so they are detached even when the lookup throws.
	 * The Asterisk lot is unbound before the model lot is removed, so parked segments leave the
	 * lot first.
	 */
	private void removeAsteriskParkingLotConfiguration(AsteriskParkingLotConfiguration asteriskParkingLotConfiguration) throws Exception {
		asteriskParkingLotConfiguration.removePropertyChangeListener("identifier", asteriskParkingLotConfigurationIdentifierPropertyListener);
		asteriskParkingLotConfiguration.removePropertyChangeListener("name", asteriskParkingLotConfigurationNamePropertyListener);
		ParkingLot parkingLot = null;
		if((parkingLot = asteriskParkingLotConfigurationToParkingLotMap.get(asteriskParkingLotConfiguration)) == null) {
			throw new AsteriskDriverException("Failed to locate parking lot for asterisk parking lot configuration " + asteriskParkingLotConfiguration);
		}
		logger.debug("UnBinding parking lot {} from asterisk parking lot config {}", parkingLot, asteriskParkingLotConfiguration);
		parkingLotToAsteriskParkingLotConfigurationMap.remove(parkingLot);
		asteriskParkingLotConfigurationToParkingLotMap.remove(asteriskParkingLotConfiguration);
		AsteriskParkingLot asteriskParkingLot = null;
		if((asteriskParkingLot = parkingLotToAsteriskParkingLotMap.get(parkingLot)) != null) {
			unbindParkingLot(asteriskParkingLot, parkingLot);
		}
		logger.debug("Removing parking lot {}", parkingLot);
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().removeParkingLot(parkingLot);
	}
	
	/**
	 * Throws if the configuration has no model lot, for example one whose add failed before the
	 * maps were written.
	 */
	private void updateAsteriskParkingLotConfigurationDisplayName(AsteriskParkingLotConfiguration asteriskParkingLotConfiguration, String newDisplayName) throws Exception {
		ParkingLot parkingLot = null;
		if((parkingLot = asteriskParkingLotConfigurationToParkingLotMap.get(asteriskParkingLotConfiguration)) == null) {
			throw new AsteriskDriverException("Failed to locate parking lot for asterisk parking lot configuration " + asteriskParkingLotConfiguration);
		}
		logger.debug("Updating the display name to {} on parking lot {}", newDisplayName, parkingLot);
		parkingLot.setDisplayName(newDisplayName);
	}
	
	/**
	 * Rebuilds from scratch: the old model lot and its binding go, and a new ParkingLot is made.
	 * addAsteriskParkingLotConfiguration reads the identifier from the configuration itself, then
	 * binds whichever Asterisk lot matches it.
	 */
	private void updateAsteriskParkingLotConfigurationIdentifier(AsteriskParkingLotConfiguration asteriskParkingLotConfiguration, String newIdentifire) throws Exception {
		removeAsteriskParkingLotConfiguration(asteriskParkingLotConfiguration);
		addAsteriskParkingLotConfiguration(asteriskParkingLotConfiguration);
	}
	
	/**
	 * The collection listener is attached and both maps are written before existing parked calls
	 * are replayed. Each replayed add needs getParkingLotFromAsteriskParkingLot to resolve, and a
	 * failure on one call is logged without stopping the rest.
	 */
	private void bindParkingLot(AsteriskParkingLot asteriskParkingLot, ParkingLot parkingLot) throws AsteriskDriverException {
		asteriskParkingLot.addCollectionChangeListener(asteriskParkingLotCollectionListener);
		logger.debug("Binding parking lot {} to asterisk parking lot {}", parkingLot, asteriskParkingLot);
		asteriskParkingLotToParkingLotMap.put(asteriskParkingLot, parkingLot);
		parkingLotToAsteriskParkingLotMap.put(parkingLot, asteriskParkingLot);
		for(AsteriskParkedCall asteriskParkedCall : asteriskParkingLot.getParkedCalls().values()) {
			try {
				addAsteriskParkedCallToAsteriskParkingLot(asteriskParkingLot, asteriskParkedCall);
			}
			catch(AsteriskDriverException ex) {
				logger.error("Failed to add parked call to asterisk parking lot", ex);
			}
		}
	}
	
	/**
	 * The listener is removed first, so no parked call events are handled during teardown. The map
	 * entries are cleared only after every parked call is removed, because each removal finds the
	 * model lot through asteriskParkingLotToParkingLotMap.
	 */
	private void unbindParkingLot(AsteriskParkingLot asteriskParkingLot, ParkingLot parkingLot) throws AsteriskDriverException {
		asteriskParkingLot.removeCollectionChangeListener(asteriskParkingLotCollectionListener);
		for(AsteriskParkedCall asteriskParkedCall : asteriskParkingLot.getParkedCalls().values()) {
			try {
				removeAsteriskParkedCallFromAsteriskParkingLot(asteriskParkingLot, asteriskParkedCall);
			}
			catch(AsteriskDriverException ex) {
				logger.error("Failed to remove parked call from asterisk parking lot", ex);
			}
		}
		logger.debug("UnBinding parking lot {} from asterisk parking lot {}", parkingLot, asteriskParkingLot);
		asteriskParkingLotToParkingLotMap.remove(asteriskParkingLot);
		parkingLotToAsteriskParkingLotMap.remove(parkingLot);
	}
	
	/**
	 * Picks the parked-by caller ID in order of preference. If both parked-by variables are set on
	 * the segment, they are used. Otherwise, if the segment's device differs from the parking
	 * device and its last bound caller ID has a non-empty name or number, that ID is used;
	 * otherwise the result is null. For example, a name variable without a number variable falls
	 * through to the second test. A call parked from its own device gets null.
	 */
	private CallerId getParkedByCallerId(CallSegment callSegment, Device parkedByDevice) {
		CallerId parkedByCallerId = null;
		Variable nameVar = callSegment.getVariables().get("key", "c-x-3-operator-panel-parked-by-name");
		Variable numberVar = callSegment.getVariables().get("key", "c-x-3-operator-panel-parked-by-number");
		if(nameVar != null && numberVar != null) {
			parkedByCallerId = new CallerId(nameVar.getValue(), numberVar.getValue());
		}
		else if(callSegment.getDevice() != parkedByDevice && (!callSegment.getLastBoundCallerId().getName().equals("") || !callSegment.getLastBoundCallerId().getNumber().equals(""))) {
			parkedByCallerId = callSegment.getLastBoundCallerId();
		}
		return parkedByCallerId;
	}
	
	/**
	 * Moves a parked call's state from oldCallSegment to newCallSegment while keeping the same
	 * ParkedCallSegment, lot position and parked time. Segments that are not parked return
	 * quietly. A parked segment outside a ParkingLot, or one with no recorded parked call, is an
	 * error.
	 */
	private void swapParkedCallCallSegments(CallSegment oldCallSegment, CallSegment newCallSegment) {
		ExtendedCallSegment extendedCallSegment = oldCallSegment.getExtendedCallSegment();
		if(extendedCallSegment == null) return;
		if(!(extendedCallSegment instanceof ParkedCallSegment)) return;
		ParkedCallSegment parkedCallSegment = (ParkedCallSegment)extendedCallSegment;
		if(!(parkedCallSegment.getContainer() instanceof ParkingLot)) throw new IllegalStateException("The parked call segment's container is not a parking lot");
		ParkingLot parkingLot = (ParkingLot)parkedCallSegment.getContainer();
		AsteriskParkedCall asteriskParkedCall = null;
		if((asteriskParkedCall = asteriskParkedCallToCallSegmentMap.getKey(oldCallSegment)) == null) throw new IllegalStateException("Failed to locate the asterisk parked call for call segment " + oldCallSegment);
		logger.debug("Swapping call segments on parked call segment {} from {} to {}", parkedCallSegment, oldCallSegment, newCallSegment);
		// Old segment out of the lot and stripped before the new one is set up, so the lot never
		// holds both for the same parked call.
		parkingLot.removeCallSegment(oldCallSegment);
		oldCallSegment.setExtendedCallSegment(null);
		// Recomputed against the new segment, since the variables and last bound caller ID now
		// come from it.
		parkedCallSegment.setParkedByCallerId(getParkedByCallerId(newCallSegment, parkedCallSegment.getParkedByDevice()));
		parkedCallSegment.setParent(newCallSegment);
		newCallSegment.setExtendedCallSegment(parkedCallSegment);
		parkingLot.addCallSegment(newCallSegment);
		// Re-points the parked call's entry to the new segment, so a later removal or channel
		// change finds the segment that is actually in the lot.
		asteriskParkedCallToCallSegmentMap.put(asteriskParkedCall, newCallSegment);
	}

	/**
	 * Called by the call segment driver with the new segment first, so the arguments are passed in
	 * the opposite order here. Segments that were never parked fall out at the early returns in
	 * swapParkedCallCallSegments.
	 */
	public void callSegmentReplaced(CallSegment newCallSegment, CallSegment oldCallSegment) {
		swapParkedCallCallSegments(oldCallSegment, newCallSegment);
	}
}
