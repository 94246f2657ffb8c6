/*
 * Pairs one Asterisk status descriptor with one server status descriptor, forming a single entry
 * of the mapping collection in the status sync settings. The constructor sets both sides without
 * events, and afterwards each setter replaces one side and fires a property change so listeners
 * can see the edit. Both fields are marked for IndexedCollection indexing.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskUserStatusTypeMapping extends ModelObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Index annotation on the server side of the pair.
	 */
	@IndexedCollection.Indexed(true)
	private UserStatusTypeConfigDescriptor serverType;

	/**
	 * Index annotation on the Asterisk side of the pair.
	 */
	@IndexedCollection.Indexed(true)
	private AsteriskUserStatusTypeConfigDescriptor asteriskType;

	/**
	 * The Asterisk descriptor comes first in the argument list, the reverse of the field
	 * declaration order, so swapping the arguments fails to compile because the types differ.
	 */
	public AsteriskUserStatusTypeMapping(AsteriskUserStatusTypeConfigDescriptor asteriskType,
			UserStatusTypeConfigDescriptor serverType) {
		this.asteriskType = asteriskType;
		this.serverType = serverType;
	}

	public AsteriskUserStatusTypeConfigDescriptor getAsteriskType() {
		return asteriskType;
	}

	/**
	 * Replacing a side fires the event named "asteriskType" with the old and new descriptors.
	 */
	public void setAsteriskType(AsteriskUserStatusTypeConfigDescriptor asteriskType) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		AsteriskUserStatusTypeConfigDescriptor old = this.asteriskType;
		this.asteriskType = asteriskType;
		pcs.firePropertyChange("asteriskType", old, asteriskType);
	}

	public UserStatusTypeConfigDescriptor getServerType() {
		return serverType;
	}

	public void setServerType(UserStatusTypeConfigDescriptor serverType) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		UserStatusTypeConfigDescriptor old = this.serverType;
		this.serverType = serverType;
		pcs.firePropertyChange("serverType", old, serverType);
	}
}
