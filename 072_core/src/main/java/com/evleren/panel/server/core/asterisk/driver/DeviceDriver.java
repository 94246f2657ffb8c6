/*
 * Mirrors Asterisk peers and extension configurations into the core server PBX model as Devices
 * and Extensions, and keeps the two sides bound together. The constructor subscribes to the peer
 * manager and to the configuration model's "extension" and "defaultExtension" collections, and
 * each add handler then attaches per-item listeners to the peer or configuration it receives. Four
 * concurrent maps give two-way lookups between peers and devices, and between configurations and
 * extensions. A device and an extension are bound when the configuration's peer name equals the
 * device name, and this is done by whichever of the two arrives second. Every listener catches
 * AsteriskDriverException and logs it, so a failed update never propagates back into the event
 * source.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.UserExtensionConfiguration;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.PBXModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDriver {
	private final AsteriskDriver asteriskDriver;
	/**
	 * These two maps are filled together in addAsteriskPeer and emptied together in
	 * removeAsteriskPeer, so each peer has at most one Device and each Device maps back to its
	 * peer; ConcurrentHashMap rejects null keys and values.
	 */
	private final Map<AsteriskPeer, Device> peerToDeviceMap;
	private final Map<Device, AsteriskPeer> deviceToPeerMap;

	/**
	 * This pair is kept in step by addAsteriskExtensionConfiguration and
	 * removeAsteriskExtensionConfiguration; the configuration-keyed map is the one the update
	 * handlers and default-extension handlers use to find the Extension.
	 */
	private final Map<Extension, AsteriskExtensionConfiguration> extensionToAsteriskExtensionConfigurationMap;
	private final Map<AsteriskExtensionConfiguration, Extension> asteriskExtensionConfigurationToExtensionMap;

	/**
	 * Each listener is a single instance held in a field so the same object passed to an add
	 * method can later be passed to the matching remove method.
	 */
	private final AsteriskPeerManagerCollectionListener asteriskPeerManagerCollectionListener;
	private final AsteriskPeerCollectionListener asteriskPeerCollectionListener;
	private final AsteriskPeerPropertyListener asteriskPeerPropertyListener;

	private final AsteriskExtensionConfigurationDipslayNamePropertyListener asteriskExtensionConfigurationDipslayNamePropertyListener;
	private final AsteriskExtensionConfigurationExtensionNumberPropertyListener asteriskExtensionConfigurationExtensionNumberPropertyListener;
	private final AsteriskExtensionConfigurationCollectionListener asteriskExtensionConfigurationCollectionListener;
	private final AsteriskExtensionConfigurationPeerPropertyListener asteriskExtensionConfigurationPeerPropertyListener;

	private final AsteriskDefaultExtensionCollectionListener asteriskDefaultExtensionCollectionListener;

	/**
	 * Relays peer-manager ADD and REMOVE events; any other event type falls through the switch and
	 * is ignored.
	 */
	private class AsteriskPeerManagerCollectionListener implements
			CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addAsteriskPeer((AsteriskPeer) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add asterisk peer", e);
				}
				break;
			case REMOVE:
				try {
					removeAsteriskPeer((AsteriskPeer) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove asterisk peer", e);
				}
				break;
			}
		}
	}

	/**
	 * Attached to each individual peer, so the event source is the peer itself and the event value
	 * is the channel bound to or unbound from it.
	 */
	private class AsteriskPeerCollectionListener implements
			CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addBoundChannelToAsteriskPeer(
							(AsteriskPeer) event.getSource(),
							(AsteriskChannel) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add bound channel to asterisk peer",
							e);
				}
				break;
			case REMOVE:
				try {
					removeBoundChannelFromAsteriskPeer(
							(AsteriskPeer) event.getSource(),
							(AsteriskChannel) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error(
							"Failed to remove bound channel from asterisk peer",
							e);
				}
				break;
			}
		}
	}

	/**
	 * Only the "registered" and "state" properties are acted on; registered drives the device's
	 * active flag and state drives its do-not-disturb flag, while every other property change is
	 * ignored.
	 */
	private class AsteriskPeerPropertyListener implements
			PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("registered")) {
				try {
					updateAsteriskPeerStatus((AsteriskPeer) event.getSource(),
							(Boolean) event.getNewValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to update asterisk peer status", e);
				}
			} else if (event.getPropertyName().equals("state")) {
				try {
					updateAsteriskPeerState((AsteriskPeer) event.getSource(),
							(AsteriskPeer.State) event.getNewValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to update asterisk peer state", e);
				}
			}
		}
	}

	/**
	 * Both old and new values are forwarded because the old peer name is needed to unbind the
	 * previously bound device.
	 */
	private class AsteriskExtensionConfigurationPeerPropertyListener implements
			PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskExtensionConfigurationPeer(
						(AsteriskExtensionConfiguration) event.getSource(),
						(String) event.getOldValue(),
						(String) event.getNewValue());
			} catch (AsteriskDriverException e) {
				logger.error(
						"Failed to update asterisk extension configuration peer",
						e);
			}
		}
	}

	/**
	 * Registered only for the "displayName" property, so the new value is always the display name
	 * string.
	 */
	private class AsteriskExtensionConfigurationDipslayNamePropertyListener
			implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskExtensionConfigurationDisplayName(
						(AsteriskExtensionConfiguration) event.getSource(),
						(String) event.getNewValue());
			} catch (AsteriskDriverException e) {
				logger.error(
						"Failed to update asterisk extension configuration display name",
						e);
			}
		}
	}

	/**
	 * Registered only for the "extension" property, whose new value is the extension number copied
	 * onto the Extension.
	 */
	private class AsteriskExtensionConfigurationExtensionNumberPropertyListener
			implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			try {
				updateAsteriskExtensionConfigurationExtensionNumber(
						(AsteriskExtensionConfiguration) event.getSource(),
						(String) event.getNewValue());
			} catch (AsteriskDriverException e) {
				logger.error(
						"Failed to update asterisk extension configuration extension number",
						e);
			}
		}
	}

	/**
	 * Listens to the configuration model's "extension" collection and turns each added or removed
	 * configuration into an Extension in the PBX model.
	 */
	private class AsteriskExtensionConfigurationCollectionListener implements
			CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addAsteriskExtensionConfiguration((AsteriskExtensionConfiguration) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error(
							"Failed to add asterisk extension configuration", e);
				}
				break;
			case REMOVE:
				try {
					removeAsteriskExtensionConfiguration((AsteriskExtensionConfiguration) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error(
							"Failed to remove asterisk extension configuration", e);
				}
				break;
			}
		}
	}
	
	/**
	 * Listens to the "defaultExtension" collection, whose entries pair a user with an extension
	 * configuration.
	 */
	private final class AsteriskDefaultExtensionCollectionListener implements
			CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			switch (event.getType()) {
			case ADD:
				try {
					addDefaultExtension((UserExtensionConfiguration) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add default extension: ", e);
				}
				break;
			case REMOVE:
				try {
					removeDefaultExtension((UserExtensionConfiguration) event.getValue());
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove default extension: ", e);
				}
				break;
			}
		}
	}

	/**
	 * Only collection changes delivered after these registrations reach this driver; the per-peer
	 * and per-configuration listeners are not attached here but inside the add handlers as items
	 * arrive.
	 */
	public DeviceDriver(AsteriskDriver asteriskDriver) {
		this.asteriskDriver = asteriskDriver;
		this.peerToDeviceMap = new ConcurrentHashMap<AsteriskPeer, Device>();
		this.deviceToPeerMap = new ConcurrentHashMap<Device, AsteriskPeer>();
		this.extensionToAsteriskExtensionConfigurationMap = new ConcurrentHashMap<Extension, AsteriskExtensionConfiguration>();
		this.asteriskExtensionConfigurationToExtensionMap = new ConcurrentHashMap<AsteriskExtensionConfiguration, Extension>();
		this.asteriskPeerManagerCollectionListener = new AsteriskPeerManagerCollectionListener();
		this.asteriskPeerCollectionListener = new AsteriskPeerCollectionListener();
		this.asteriskPeerPropertyListener = new AsteriskPeerPropertyListener();
		this.asteriskExtensionConfigurationCollectionListener = new AsteriskExtensionConfigurationCollectionListener();
		this.asteriskExtensionConfigurationPeerPropertyListener = new AsteriskExtensionConfigurationPeerPropertyListener();
		this.asteriskExtensionConfigurationDipslayNamePropertyListener = new AsteriskExtensionConfigurationDipslayNamePropertyListener();
		this.asteriskExtensionConfigurationExtensionNumberPropertyListener = new AsteriskExtensionConfigurationExtensionNumberPropertyListener();
		this.asteriskDefaultExtensionCollectionListener = new AsteriskDefaultExtensionCollectionListener();
		// The listener objects are created above before any registration, so an event fired during
		// registration already finds them in place.
		asteriskDriver.getAsteriskManager().getAsteriskPeerManager()
				.addCollectionChangeListener(asteriskPeerManagerCollectionListener);
		asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager()
				.getConfigurationModel()
				.addCollectionChangeListener("extension", asteriskExtensionConfigurationCollectionListener);
		asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager()
				.getConfigurationModel()
				.addCollectionChangeListener("defaultExtension", asteriskDefaultExtensionCollectionListener);
	}

	/**
	 * Resolved through the driver chain on every call instead of being cached in a field.
	 */
	private PBXModel getPbxModel() {
		return asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
	}

	/**
	 * Returns null for a peer that has not been added yet or has already been removed; most
	 * handlers treat that null as an error.
	 */
	public Device getDeviceFromAsteriskPeer(AsteriskPeer asteriskPeer) {
		return peerToDeviceMap.get(asteriskPeer);
	}

	public AsteriskPeer getAsteriskPeerFromDevice(Device device) {
		return deviceToPeerMap.get(device);
	}

	public AsteriskExtensionConfiguration getAsteriskExtensionConfigurationFromExtension(
			Extension extension) {
		return extensionToAsteriskExtensionConfigurationMap.get(extension);
	}

	/**
	 * Creates the Device named after the peer with its active flag taken from the peer's
	 * registration, binds it to an existing Extension when one is configured for that peer, and
	 * only then publishes it in the maps and the PBX model.
	 */
	private void addAsteriskPeer(AsteriskPeer asteriskPeer)
			throws AsteriskDriverException {
		asteriskPeer.addPropertyChangeListener(asteriskPeerPropertyListener);
		asteriskPeer
				.addCollectionChangeListener(asteriskPeerCollectionListener);
		// This check runs after the peer listeners are attached, so a duplicate add still
		// registers them before the exception is thrown.
		if (getDeviceFromAsteriskPeer(asteriskPeer) != null)
			throw new AsteriskDriverException(
					"Received new asterisk peer that is already bound to a device");
		logger.debug("Adding device for asterisk peer " + asteriskPeer);
		Device device = new Device(asteriskPeer.getPeerName(),
				asteriskPeer.isRegistered(), false);
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = null;
		Extension extension = null;
		// The configuration is found by its "peer" field equal to the peer name; for example a
		// peer named "201" matches a configuration whose peer is "201".
		if ((asteriskExtensionConfiguration = asteriskDriver
				.getAsteriskManager().getAsteriskConfigurationManager()
				.getConfigurationModel().getExtensions().get("peer", asteriskPeer.getPeerName())) != null) {
			// A configuration can exist before its Extension has been built; in that case binding
			// is left to addAsteriskExtensionConfiguration, which looks the device up by name
			// later.
			if ((extension = asteriskExtensionConfigurationToExtensionMap
					.get(asteriskExtensionConfiguration)) != null) {
				logger.debug("Binding device {} to extension {}", device,
						extension);
				extension.addDevice(device);
				device.setExtension(extension);
			}
		}
		// Both maps are filled before the device is added to the PBX model, so lookups by peer
		// already work when model observers react to the new device.
		peerToDeviceMap.put(asteriskPeer, device);
		deviceToPeerMap.put(device, asteriskPeer);
		getPbxModel().addDevice(device);
	}

	/**
	 * Reverses addAsteriskPeer: listeners are detached first, then the device is unbound from its
	 * extension, removed from the model, and finally dropped from both maps.
	 */
	private void removeAsteriskPeer(AsteriskPeer asteriskPeer)
			throws AsteriskDriverException {
		asteriskPeer.removePropertyChangeListener(asteriskPeerPropertyListener);
		asteriskPeer
				.removeCollectionChangeListener(asteriskPeerCollectionListener);
		Device device = null;
		if ((device = getDeviceFromAsteriskPeer(asteriskPeer)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate device for asterisk peer "
							+ asteriskPeer);
		}
		AsteriskExtensionConfiguration asteriskExtensionConfiguration = null;
		Extension extension = null;
		if ((asteriskExtensionConfiguration = asteriskDriver
				.getAsteriskManager().getAsteriskConfigurationManager()
				.getConfigurationModel().getExtensions().get("peer", asteriskPeer.getPeerName())) != null) {
			if ((extension = asteriskExtensionConfigurationToExtensionMap
					.get(asteriskExtensionConfiguration)) != null) {
				logger.debug("UnBinding device {} from extension {}", device,
						extension);
				extension.removeDevice(device);
				device.setExtension(null);
			}
		}
		// The device leaves the PBX model while its map entries still exist, so it stays reachable
		// by peer until the model removal has run.
		logger.debug("Removing device " + device);
		getPbxModel().removeDevice(device);
		peerToDeviceMap.remove(asteriskPeer);
		deviceToPeerMap.remove(device);
	}

	private void updateAsteriskPeerStatus(AsteriskPeer asteriskPeer,
			boolean registered) throws AsteriskDriverException {
		Device device = null;
		if ((device = getDeviceFromAsteriskPeer(asteriskPeer)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate device for asterisk peer "
							+ asteriskPeer);
		}
		logger.debug("Updating the active status to " + registered
				+ " on device " + device);
		// The peer's registered flag becomes the device's active flag one-to-one.
		device.setActive(registered);
	}

	private void updateAsteriskPeerState(AsteriskPeer asteriskPeer,
			AsteriskPeer.State newState) throws AsteriskDriverException {
		Device device = null;
		if ((device = getDeviceFromAsteriskPeer(asteriskPeer)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate device for asterisk peer "
							+ asteriskPeer);
		}
		// Only BUSY turns do-not-disturb on; every other state, including states that are not
		// about availability, clears it.
		boolean dnd = newState.equals(AsteriskPeer.State.BUSY) ? true : false;
		logger.debug("Setting DND state to {} on device {}", dnd, device);
		device.setDoNotDisturb(dnd);
	}

	/**
	 * Attaches the call segment behind a newly bound channel to the peer's device, stamping
	 * internal caller id when the device belongs to an extension.
	 */
	private void addBoundChannelToAsteriskPeer(AsteriskPeer asteriskPeer,
			AsteriskChannel asteriskChannel) throws AsteriskDriverException {
		// Local channels and channels whose masquerade marker is "ZOMBIE" are skipped before the
		// device lookup, so they never raise an exception here.
		if (asteriskChannel.getChannelTechnology().equals(
				AsteriskChannel.Technology.LOCAL)) {
			return;
		}

		if (asteriskChannel.getChannelMasq() != null
				&& asteriskChannel.getChannelMasq().equals("ZOMBIE"))
			return;

		Device device = null;
		if ((device = getDeviceFromAsteriskPeer(asteriskPeer)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate device for asterisk peer "
							+ asteriskPeer);
		}

		CallSegment callSegment = null;
		// When the channel has no call segment of its own, the masquerade relationship is
		// consulted and the segment of the related channel is used instead; if either step finds
		// nothing the method throws.
		if ((callSegment = asteriskDriver.getCallSegmentDriver()
				.getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
			logger.debug("Failed to locate call segment for channel attempting to locate any masqueraded channels. channel:{} ", asteriskChannel);
			AsteriskChannel masqChannel = asteriskDriver.getAsteriskManager().getAsteriskChannelManager().getMasqRelationships().getValue(asteriskChannel);
			
			if ( masqChannel == null ) {
				throw new AsteriskDriverException("Failed to locate call segment for asterisk channel "+asteriskChannel);
			}
			callSegment = asteriskDriver.getCallSegmentDriver()
					.getCallSegmentFromAsteriskChannel(masqChannel);
			if ( callSegment == null ) {
				throw new AsteriskDriverException(
						"Failed to locate call segment for asterisk channel (masq) "
								+ asteriskChannel);
			}
		}
		// Guards against adding the same segment twice, which can happen when the direct and the
		// masquerade lookups resolve to one segment.
		if (device.getCallSegments().contains(callSegment)) {
			return;
		}
		// A device with an extension marks the segment INTERNAL and overwrites its caller id; for
		// example an extension numbered "201" with display name "Reception" yields caller id name
		// "Reception" and number "201", while a device without an extension leaves the segment
		// unchanged.
		if (device.getExtension() != null) {
			callSegment.setType(CallSegment.Type.INTERNAL);
			callSegment.getCallerId().setName(
					device.getExtension().getDisplayName());
			callSegment.getCallerId().setNumber(
					device.getExtension().getExtensionNumber());
		}
		logger.debug("Adding call segment {} to device {}", callSegment, device);
		device.addCallSegment(callSegment);
	}

	/**
	 * Removal uses a different fallback from addBoundChannelToAsteriskPeer: the masquerade
	 * transfer segment from the call segment driver rather than the channel manager's masquerade
	 * relationship.
	 */
	private void removeBoundChannelFromAsteriskPeer(AsteriskPeer asteriskPeer,
			AsteriskChannel asteriskChannel) throws AsteriskDriverException {
		logger.debug(
				"ATTEMPTING to remove asterisk channel {} form asterisk peer {}",
				asteriskChannel, asteriskPeer);
		Device device = null;
		if ((device = getDeviceFromAsteriskPeer(asteriskPeer)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate device for asterisk peer "
							+ asteriskPeer);
		}

		CallSegment callSegment = null;
		if ((callSegment = asteriskDriver.getCallSegmentDriver()
				.getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
			// attempt to see if we are a masq channel
			callSegment = asteriskDriver.getCallSegmentDriver()
					.getMasqTransferCallSegment(asteriskChannel);
			if ( callSegment == null ) {
				// Local and "ZOMBIE" channels are tested only after both lookups fail, so they are
				// still removed normally when a segment is found, and otherwise return quietly
				// instead of throwing.
				if (asteriskChannel.getChannelTechnology().equals(
						AsteriskChannel.Technology.LOCAL)
						|| (asteriskChannel.getChannelMasq() != null && asteriskChannel
								.getChannelMasq().equals("ZOMBIE"))) {
					return;
				}
				throw new AsteriskDriverException(
						"Failed to locate call segment for asterisk channel "
								+ asteriskChannel);
			}
		}

		logger.debug("Removing call segment {} from device {}", callSegment,
				device);
		device.removeCallSegment(callSegment);
	}

	/**
	 * Builds an Extension for a new configuration, registers it in both maps, the PBX model and
	 * the all-extensions group, then binds a device already present under the configured peer
	 * name.
	 */
	private void addAsteriskExtensionConfiguration(
			AsteriskExtensionConfiguration asteriskExtensionConfiguration)
			throws AsteriskDriverException {

		asteriskExtensionConfiguration.addPropertyChangeListener("peer",
				asteriskExtensionConfigurationPeerPropertyListener);
		asteriskExtensionConfiguration.addPropertyChangeListener("displayName",
				asteriskExtensionConfigurationDipslayNamePropertyListener);
		asteriskExtensionConfiguration.addPropertyChangeListener("extension",
				asteriskExtensionConfigurationExtensionNumberPropertyListener);
		// Property listeners are attached before this duplicate check, so a repeated add still
		// registers them before throwing.
		if (asteriskExtensionConfigurationToExtensionMap
				.containsKey(asteriskExtensionConfiguration)) {
			throw new AsteriskDriverException(
					"Extension already exists for asterisk extension configuration "
							+ asteriskExtensionConfiguration);
		}

		logger.debug("Adding extension for asterisk extension configuration {}",
				asteriskExtensionConfiguration);

		// The Extension takes its id from the configuration id and its number from the
		// configuration's extension value.
		Extension extension = new Extension(asteriskExtensionConfiguration
				.getId(), asteriskExtensionConfiguration.getExtension());
		extension.setDisplayName(asteriskExtensionConfiguration
				.getDisplayName());
		extensionToAsteriskExtensionConfigurationMap.put(extension,
				asteriskExtensionConfiguration);
		asteriskExtensionConfigurationToExtensionMap.put(
				asteriskExtensionConfiguration, extension);
		getPbxModel().addExtension(extension);
		// Every extension also joins the group whose configurationId is
		// ExtensionGroup.allExtensionGroupConfigId.
		getPbxModel().getExtensionGroups()
				.get("configurationId",
						ExtensionGroup.allExtensionGroupConfigId)
				.addExtension(extension);

		// bind in case the peer has arrived already
		Device device = null;
		// Device names equal peer names as set in addAsteriskPeer, so this finds the device for
		// the configured peer when it arrived first.
		if ((device = getPbxModel().getDevices().get("name",
				asteriskExtensionConfiguration.getPeer())) != null) {
			logger.debug("Binding device {} to extension {}", device, extension);
			extension.addDevice(device);
			device.setExtension(extension);
		}

	}

	/**
	 * Mirrors addAsteriskExtensionConfiguration in reverse: listeners detached, device unbound,
	 * extension removed from the group and then the model, and map entries cleared last.
	 */
	private void removeAsteriskExtensionConfiguration(
			AsteriskExtensionConfiguration asteriskExtensionConfiguration)
			throws AsteriskDriverException {

		asteriskExtensionConfiguration.removePropertyChangeListener("peer",
				asteriskExtensionConfigurationPeerPropertyListener);
		asteriskExtensionConfiguration.removePropertyChangeListener(
				"displayName",
				asteriskExtensionConfigurationDipslayNamePropertyListener);
		asteriskExtensionConfiguration.removePropertyChangeListener(
				"extension",
				asteriskExtensionConfigurationExtensionNumberPropertyListener);
		Extension extension = null;
		if ((extension = asteriskExtensionConfigurationToExtensionMap
				.get(asteriskExtensionConfiguration)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate extension for asterisk extension configuration "
							+ asteriskExtensionConfiguration);
		}

		logger.debug("Removing extension {}", extension);

		// unbind the device if it is present
		Device device = null;
		// The device is found through the configuration's current peer name, so whichever device
		// the configuration points to at removal time is the one unbound.
		if ((device = getPbxModel().getDevices().get("name",
				asteriskExtensionConfiguration.getPeer())) != null) {
			logger.debug("UnBinding device {} from extension {}", device,
					extension);
			extension.removeDevice(device);
			device.setExtension(null);
		}

		getPbxModel().getExtensionGroups()
				.get("configurationId",
						ExtensionGroup.allExtensionGroupConfigId)
				.removeExtension(extension);
		getPbxModel().removeExtension(extension);
		extensionToAsteriskExtensionConfigurationMap.remove(extension);
		asteriskExtensionConfigurationToExtensionMap
				.remove(asteriskExtensionConfiguration);

	}

	/**
	 * Moves the binding from the device named by the old peer to the device named by the new peer;
	 * either side may be null or may have no device yet, and each case is skipped.
	 */
	private void updateAsteriskExtensionConfigurationPeer(
			AsteriskExtensionConfiguration asteriskExtensionConfiguration,
			String oldPeer, String newPeer) throws AsteriskDriverException {
		Extension extension = null;
		if ((extension = asteriskExtensionConfigurationToExtensionMap
				.get(asteriskExtensionConfiguration)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate extension for asterisk extension configuration "
							+ asteriskExtensionConfiguration);
		}
		// unbind old peer
		Device device = null;
		if (oldPeer != null) {
			// the old device may be absent if it was already unbound
			if ((device = getPbxModel().getDevices().get("name",
					oldPeer)) != null) {
				logger.debug("UnBinding device {} from extension {}", device,
						extension);
				extension.removeDevice(device);
				device.setExtension(null);
			}
		}
		// bind the new device
		device = null;
		// A newly named peer with no device yet is bound later by addAsteriskPeer when that peer
		// arrives.
		if (newPeer != null) {
			// the new device may not be present yet
			if ((device = getPbxModel().getDevices().get("name",
					newPeer)) != null) {
				logger.debug("Binding device {} to extension {}", device,
						extension);
				extension.addDevice(device);
				device.setExtension(extension);
			}
		}
	}

	/**
	 * Only the Extension's display name changes; caller ids already stamped on call segments are
	 * not revisited here.
	 */
	private void updateAsteriskExtensionConfigurationDisplayName(
			AsteriskExtensionConfiguration asteriskExtensionConfiguration,
			String newDisplayName) throws AsteriskDriverException {
		Extension extension = null;
		if ((extension = asteriskExtensionConfigurationToExtensionMap
				.get(asteriskExtensionConfiguration)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate extension for asterisk extension configuration "
							+ asteriskExtensionConfiguration);
		}

		logger.debug("Updating display name to {} on extension {}",
				newDisplayName, extension);

		extension.setDisplayName(newDisplayName);
	}

	/**
	 * Copies the new number onto the Extension; segments added afterwards pick it up through
	 * addBoundChannelToAsteriskPeer.
	 */
	private void updateAsteriskExtensionConfigurationExtensionNumber(
			AsteriskExtensionConfiguration asteriskExtensionConfiguration,
			String newExtensionNumber) throws AsteriskDriverException {
		Extension extension = null;
		if ((extension = asteriskExtensionConfigurationToExtensionMap
				.get(asteriskExtensionConfiguration)) == null) {
			throw new AsteriskDriverException(
					"Failed to locate extension for asterisk extension configuration "
							+ asteriskExtensionConfiguration);
		}

		logger.debug("Updating extension number to {} on extension {}",
				newExtensionNumber, extension);

		extension.setExtensionNumber(newExtensionNumber);
	}
	
	/**
	 * Looks up the core-model user by username and the Extension by its configuration, so the
	 * extension configuration must already have been added or this throws and the listener logs
	 * the failure.
	 */
	private void addDefaultExtension(UserExtensionConfiguration userExtension) throws AsteriskDriverException {
		logger.debug("Setting default extension for user.");
		
		User user = asteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel().getUsers().get("userName", userExtension.getUser().getUsername());
	
		if ( user == null ) throw new AsteriskDriverException("Failed to locate user for user configuration "+userExtension.getUser());
		
		Extension extension = asteriskExtensionConfigurationToExtensionMap.get(userExtension.getExtension());
		
		
		if ( extension == null ) throw new AsteriskDriverException("Failed to locate extension for asterisk extension configuration "+userExtension.getExtension());

		// The parameter stores the Extension object itself as its value under a fixed key.
		UserParameter parameter = new UserParameter(user);
		
		parameter.setKey("com.evleren.panel.pbx.user.param.default_ext");
		
		parameter.setValue(extension);
		
		user.addParameter(parameter);
	}
	
	/**
	 * Performs the same user and extension lookups as addDefaultExtension and builds a parameter
	 * with the same user, key and value, which is then passed to removeParameter.
	 */
	private void removeDefaultExtension(UserExtensionConfiguration userExtension) throws AsteriskDriverException {
		User user = asteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel().getUsers().get("userName", userExtension.getUser().getUsername());

		if ( user == null ) throw new AsteriskDriverException("Failed to locate user for user configuration "+userExtension.getUser());

		Extension extension = asteriskExtensionConfigurationToExtensionMap.get(userExtension.getExtension());

		if ( extension == null ) throw new AsteriskDriverException("Failed to locate extension for asterisk extension configuration "+userExtension.getExtension());

		UserParameter parameter = new UserParameter(user);

		parameter.setKey("com.evleren.panel.pbx.user.param.default_ext");

		parameter.setValue(extension);

		user.removeParameter(parameter);
	}

	/**
	 * Static so the inner listener classes and instance methods share one logger for the class.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(DeviceDriver.class);
}
