/*
 * Holds the settings and running statistics of one named call queue on a server, along with two
 * indexed collections: the entries waiting in it and its members. Scalar setters store the value
 * and then fire a property change under the field's name, so each listener sees the new value
 * already in place. Entries and members go in and out through dedicated methods, which update the
 * collection and announce the change as a collection event named asteriskQueueEntry or
 * asteriskQueueMember.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.beans.PropertyChangeSupport;

public class AsteriskQueue extends AsteriskServerObject {

	@IndexedCollection.Indexed(true)
	private String name;
	private int max;
	private String strategy;
	private long averageHoldTime;
	private long averageTalkTime;
	private int completed;
	private int abandoned;
	private int serviceLevel;
	private double serviceLevelPerf;
	private int weight;
	private BaseIndexedCollection<AsteriskQueueEntry> asteriskQueueEntrys;
	private BaseIndexedCollection<AsteriskQueueMember> asteriskQueueMembers;

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both collections null, so adding or removing entries and members needs an instance
	 * built with the other constructor.
	 */
	public AsteriskQueue() {
	}
	
	/**
	 * The average hold and talk times arrive as int and are widened into the long fields; both
	 * collections start empty.
	 */
	public AsteriskQueue(String asteriskServerHashId, String name, int max,
			String strategy, int averageHoldTime, int averageTalkTime,
			int completed, int abandoned, int serviceLevel,
			double serviceLevelPerf, int weight) {
		super(asteriskServerHashId);
		this.name = name;
		this.max = max;
		this.strategy = strategy;
		this.averageHoldTime = averageHoldTime;
		this.averageTalkTime = averageTalkTime;
		this.completed = completed;
		this.abandoned = abandoned;
		this.serviceLevel = serviceLevel;
		this.serviceLevelPerf = serviceLevelPerf;
		this.weight = weight;
		this.asteriskQueueEntrys = new BaseIndexedCollection<AsteriskQueueEntry>(AsteriskQueueEntry.class);
		this.asteriskQueueMembers = new BaseIndexedCollection<AsteriskQueueMember>(AsteriskQueueMember.class);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.name;
		this.name = name;
		pcs.firePropertyChange("name", old, name);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		int old = this.max;
		this.max = max;
		pcs.firePropertyChange("max", old, max);
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String old = this.strategy;
		this.strategy = strategy;
		pcs.firePropertyChange("strategy", old, strategy);
	}

	public long getAverageHoldTime() {
		return averageHoldTime;
	}

	public void setAverageHoldTime(int averageHoldTime) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		// The int argument is passed as Long.valueOf so both event values are Long. Passing the
		// int itself would box it to Integer, which never equals the Long old value, so an event
		// would fire even for an unchanged time.
		Long old = this.averageHoldTime;
		this.averageHoldTime = averageHoldTime;
		pcs.firePropertyChange("averageHoldTime", old, Long.valueOf(averageHoldTime));
	}

	public long getAverageTalkTime() {
		return averageTalkTime;
	}

	public void setAverageTalkTime(int averageTalkTime) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		// Uses the same Long pairing as the hold time, so setting 42 when the field already holds
		// 42 fires nothing.
		Long old = this.averageTalkTime;
		this.averageTalkTime = averageTalkTime;
		pcs.firePropertyChange("averageTalkTime", old, Long.valueOf(averageTalkTime));
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		int old = this.completed;
		this.completed = completed;
		pcs.firePropertyChange("completed", old, completed);
	}

	public int getAbandoned() {
		return abandoned;
	}

	public void setAbandoned(int abandoned) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		int old = this.abandoned;
		this.abandoned = abandoned;
		pcs.firePropertyChange("abandoned", old, abandoned);
	}

	public int getServiceLevel() {
		return serviceLevel;
	}

	public void setServiceLevel(int serviceLevel) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		int old = this.serviceLevel;
		this.serviceLevel = serviceLevel;
		pcs.firePropertyChange("serviceLevel", old, serviceLevel);
	}

	public double getServiceLevelPerf() {
		return serviceLevelPerf;
	}

	public void setServiceLevelPerf(double serviceLevelPerf) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		// Boxed to Double, whose equals treats NaN as equal to NaN but 0.0 as different from -0.0.
		// So NaN set over NaN fires nothing, while -0.0 set over 0.0 fires an event.
		Double old = this.serviceLevelPerf;
		this.serviceLevelPerf = serviceLevelPerf;
		pcs.firePropertyChange("serviceLevelPerf", old, serviceLevelPerf);
	}

	public int getWeight() {
		return weight;
	}	

	public void setWeight(int weight) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		int old = this.weight;
		this.weight = weight;
		pcs.firePropertyChange("weight", old, weight);
	}

	public void addAsteriskQueueEntry(AsteriskQueueEntry asteriskQueueEntry) {
    	asteriskQueueEntrys.add(asteriskQueueEntry);
    	// The ADD event fires after every call, without checking whether the entry was already
    	// present.
    	getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskQueueEntry", asteriskQueueEntry);
	}
	
	public void removeAsteriskQueueEntry(AsteriskQueueEntry asteriskQueueEntry) {
    	// Membership is checked by the entry's id, so removing an entry not in the queue does
    	// nothing and fires no event; listeners receive the value returned by remove.
    	if (asteriskQueueEntrys.containsIndex("id", asteriskQueueEntry.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskQueueEntry", asteriskQueueEntrys.remove(asteriskQueueEntry));
    	}
	}
	
	public IndexedCollection<AsteriskQueueEntry> getAsteriskQueueEntrys() {
		return asteriskQueueEntrys;
	}	
	
	public void addAsteriskQueueMember(AsteriskQueueMember asteriskQueueMember) {
    	asteriskQueueMembers.add(asteriskQueueMember);
    	// As with entries, ADD fires on every call.
    	getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "asteriskQueueMember", asteriskQueueMember);
	}
	
	public void removeAsteriskQueueMember(AsteriskQueueMember asteriskQueueMember) {
    	// Looked up by id, as for entries; only a member that is present is removed and announced.
    	if (asteriskQueueMembers.containsIndex("id", asteriskQueueMember.getId())) {
    		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "asteriskQueueMember", asteriskQueueMembers.remove(asteriskQueueMember));
    	}
	}
	
	public IndexedCollection<AsteriskQueueMember> getAsteriskQueueMembers() {
		// Returns the field itself rather than a copy.
		return asteriskQueueMembers;
	}

	@Override
	public String toString() {
		// Entries and members are not printed, only the scalar fields.
		return "AsteriskQueue [name=" + name + ", max=" + max + ", strategy="
				+ strategy + ", averageHoldTime=" + averageHoldTime
				+ ", averageTalkTime=" + averageTalkTime + ", completed="
				+ completed + ", abandoned=" + abandoned + ", serviceLevel="
				+ serviceLevel + ", serviceLevelPerf=" + serviceLevelPerf
				+ ", weight=" + weight + "]";
	}
}
