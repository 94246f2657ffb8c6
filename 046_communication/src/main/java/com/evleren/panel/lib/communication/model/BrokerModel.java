/*
 * Holds the set of client ids the broker knows and announces each add or remove as a
 * collection-change event named "clientId", carrying the id as value.
 */
package com.evleren.panel.lib.communication.model;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BrokerModel extends Model {

	private static final long serialVersionUID = 1L;

	/**
	 * A copy-on-write set, so a reader iterating the live set returned by getClientIds sees a
	 * snapshot while other threads add or remove.
	 */
	private Set<String> clientIds = new CopyOnWriteArraySet<>();

	public Set<String> getClientIds() {
		return clientIds;
	}

	public void addClientId(String clientId) {
		this.clientIds.add(clientId);
		// The event fires even when the id was already present, so duplicates still notify
		// listeners.
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "clientId", clientId);
	}

	public void removeClientId(String clientId) {
		this.clientIds.remove(clientId);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "clientId", clientId);
	}

}
