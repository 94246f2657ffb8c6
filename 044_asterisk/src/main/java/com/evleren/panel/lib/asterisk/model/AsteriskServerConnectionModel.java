/*
 * Keeps the AsteriskServerConnection objects in an indexed collection and fires a collection
 * change event named asteriskServerConnection on each add and each successful remove.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

public class AsteriskServerConnectionModel extends Model {

	private static final long serialVersionUID = 1L;
	
	private final BaseIndexedCollection<AsteriskServerConnection> asteriskServerConnections = new BaseIndexedCollection<AsteriskServerConnection>(AsteriskServerConnection.class); 
	
	/**
	 * Fires ADD after every add without checking for an existing entry, so whether a duplicate is
	 * kept depends on BaseIndexedCollection.
	 */
	public void addAsteriskServerConnection(AsteriskServerConnection asteriskServerConnection) {
		asteriskServerConnections.add(asteriskServerConnection);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskServerConnection", asteriskServerConnection);
	}

	public void removeAsteriskServerConnection(AsteriskServerConnection asteriskServerConnection) {
		// Matches by id; if no connection with that id is indexed, nothing is removed and no event
		// fires.
		if (asteriskServerConnections.containsIndex("id", asteriskServerConnection.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskServerConnection", asteriskServerConnections.remove(asteriskServerConnection));
		}
	}
	
	public IndexedCollection<AsteriskServerConnection> getAsteriskServerConnections() {
		return asteriskServerConnections;
	}
}
