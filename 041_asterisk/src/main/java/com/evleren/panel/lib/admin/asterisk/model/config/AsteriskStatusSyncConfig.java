/*
 * Holds the settings for syncing user status with Asterisk: an on/off flag, an outgoing and an
 * incoming sync method, a configuring flag, and a collection of mappings from Asterisk status
 * types to server status types. Each setter stores the new value first and then fires a property
 * change with the old and new values through the ModelObject's support, so listeners can react to
 * the edit. The add and remove methods change the mapping collection and then report it through
 * collection change events. The configuring flag and the mapping collection carry @JsonIgnore, and
 * unknown JSON properties are skipped when the object is read.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskStatusSyncConfig extends ModelObject {
	private static final long serialVersionUID = 1L;

	public enum IncomingSyncMethodType {
		DEFAULT, PRIORITY, LATEST
	}

	public enum OutgoingSyncMethodType {
		DEFAULT, ALL
	}

	/**
	 * Defaults are sync on and DEFAULT for both directions, so an instance whose setters are never
	 * called reports those values.
	 */
	private boolean statusSyncEnabled = true;
	private OutgoingSyncMethodType outgoingSyncMethod = OutgoingSyncMethodType.DEFAULT;
	private IncomingSyncMethodType incomingSyncMethod = IncomingSyncMethodType.DEFAULT;

	@JsonIgnore
	private boolean configuring = false;

	/**
	 * Final, so the same collection instance lives as long as this object, and every read of the
	 * getter sees the same contents.
	 */
	@JsonIgnore
	private final BaseIndexedCollection<AsteriskUserStatusTypeMapping> asteriskUserStatusTypeMappings = new BaseIndexedCollection<AsteriskUserStatusTypeMapping>(AsteriskUserStatusTypeMapping.class);

	public boolean isConfiguring() {
		return configuring;
	}

	public void setConfiguring(boolean configuring) {
		// The field is assigned before the event fires, so a listener that reads the getter sees
		// the new value. PropertyChangeSupport fires nothing when old and new are equal, so
		// setting true over true produces no event.
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.configuring;
		this.configuring = configuring;
		pcs.firePropertyChange("configuring", old, configuring);
	}

	public boolean isStatusSyncEnabled() {
		return statusSyncEnabled;
	}

	public void setStatusSyncEnabled(boolean statusSyncEnabled) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		boolean old = this.statusSyncEnabled;
		this.statusSyncEnabled = statusSyncEnabled;
		pcs.firePropertyChange("statusSyncEnabled", old, statusSyncEnabled);
	}

	public OutgoingSyncMethodType getOutgoingSyncMethod() {
		return outgoingSyncMethod;
	}

	public void setOutgoingSyncMethod(OutgoingSyncMethodType outgoingSyncMethod) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		OutgoingSyncMethodType old = this.outgoingSyncMethod;
		this.outgoingSyncMethod = outgoingSyncMethod;
		pcs.firePropertyChange("outgoingSyncMethod", old, outgoingSyncMethod);
	}

	public IncomingSyncMethodType getIncomingSyncMethod() {
		return incomingSyncMethod;
	}

	public void setIncomingSyncMethod(IncomingSyncMethodType incomingSyncMethod) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		IncomingSyncMethodType old = this.incomingSyncMethod;
		this.incomingSyncMethod = incomingSyncMethod;
		pcs.firePropertyChange("incomingSyncMethod", old, incomingSyncMethod);
	}

	/**
	 * Returns the live collection rather than a copy, and adding or removing through it skips the
	 * fireCollectionChange calls made by the two methods below.
	 */
	public IndexedCollection<AsteriskUserStatusTypeMapping> getAsteriskUserStatusTypeMappings() {
		return asteriskUserStatusTypeMappings;
	}

	/**
	 * Nothing checks for duplicates here, so adding the same mapping twice fires ADD twice.
	 */
	public void addAsteriskUserStatusTypeMapping(AsteriskUserStatusTypeMapping asteriskUserStatusTypeMapping) {
		this.asteriskUserStatusTypeMappings.add(asteriskUserStatusTypeMapping);
		this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskUserStatusTypeMapping", asteriskUserStatusTypeMapping);
	}

	/**
	 * The event fires only when the "id" index holds this mapping's id; otherwise nothing changes
	 * and no event fires. A null argument fails at getId. The REMOVE event carries whatever remove
	 * returns, not the argument.
	 */
	public void removeAsteriskUserStatusTypeMapping(AsteriskUserStatusTypeMapping asteriskUserStatusTypeMapping) {
		if (this.asteriskUserStatusTypeMappings.containsIndex("id", asteriskUserStatusTypeMapping.getId())) {
			this.getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskUserStatusTypeMapping",
					this.asteriskUserStatusTypeMappings.remove(asteriskUserStatusTypeMapping));
		}
	}
}
