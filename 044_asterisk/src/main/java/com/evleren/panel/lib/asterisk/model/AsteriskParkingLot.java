/*
 * Groups the parked calls of one named lot on a server in an indexed collection, and announces
 * each add and remove as a collection change named parkedCall.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

public class AsteriskParkingLot extends AsteriskServerObject {
	@IndexedCollection.Indexed(true)
	private String name;
	private BaseIndexedCollection<AsteriskParkedCall> parkedCalls;

	private static final long serialVersionUID = 1L;

	public AsteriskParkingLot() {
	}

	public AsteriskParkingLot(String asteriskServerHashId, String name) {
		super(asteriskServerHashId);
		this.name = name;
		// Only this constructor creates the collection, so the add and remove methods need an
		// instance built this way.
		parkedCalls = new BaseIndexedCollection<AsteriskParkedCall>(AsteriskParkedCall.class);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Changes the name without firing a property change, so listeners are not told of it.
		this.name = name;
	}
	
	public void addParkedCall(AsteriskParkedCall asteriskParkedCall) {
    	parkedCalls.add(asteriskParkedCall);
    	getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "parkedCall", asteriskParkedCall);
	}
	
	public void removeParkedCall(AsteriskParkedCall asteriskParkedCall) {
    	// Looks the call up by its id first, so a call not in the lot is ignored and fires no
    	// REMOVE; the event carries whatever remove returns.
    	if (parkedCalls.containsIndex("id", asteriskParkedCall.getId())) {
    		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "parkedCall", parkedCalls.remove(asteriskParkedCall));
    	}
	}
	
	public IndexedCollection<AsteriskParkedCall> getParkedCalls() {
		return parkedCalls;
	}

	@Override
	public String toString() {
		return "AsteriskParkingLot [name=" + name + "]";
	}
}
