/*
 * Models a queue agent as an observable ModelObject. Each setter captures the old value, stores
 * the new one and fires a property change through the inherited PropertyChangeSupport, so
 * listeners learn of state, pause, name, dynamic, extension and queue changes. Extension and queue
 * are marked as index keys and kept out of JSON. The statistics are also kept out of JSON and
 * change only through addStatistic and removeStatistic, each of which fires a collection change
 * event.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 
 * Represents a Queue agent
 */
public class Agent extends ModelObject {

	public static enum State {
		UNKNOWN, NOT_INUSE, INUSE, BUSY, INVALID, UNAVAILABLE, RINGING, RINGINUSE, ONHOLD
	}

	/*
	 * The extension number. This is the unique identifier of the Agent in
	 * relation to a Queue
	 */
	@IndexedCollection.Indexed
	@JsonIgnore
	private Extension extension;

	/* The queue with which this Agent is associated */
	@IndexedCollection.Indexed
	@JsonIgnore
	private Queue queue;

	/* Agent state */
	private State state;

	/* The name as referred to by the PBX */
	private String name;

	/* Paused state (pause/un-pause) */
	private boolean paused;

	/* If true the Agent is dynamically logged in to the queue - by default a new agent is not dynamic */
	private boolean dynamic = false;
	
	/* The statistics of this Agent */
	@JsonIgnore
	private BaseIndexedCollection<Statistic<?>> statistics;

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves statistics null; only the three-argument constructor creates the collection that
	 * getStatistics, addStatistic and removeStatistic rely on.
	 */
	public Agent() {
	}

	public Agent(boolean dynamic, boolean paused, Agent.State state) {
		super();
		// Built as a raw type from Statistic.class, since a class literal cannot carry the
		// wildcard Statistic<?>.
		statistics = new BaseIndexedCollection(Statistic.class);
		this.dynamic = dynamic;
		this.paused = paused;
		this.state = state;
	}

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		// The old value is read before the assignment so the event can report both;
		// PropertyChangeSupport skips the event when old and new are equal and non-null, so
		// setting the same Extension twice notifies only once.
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Extension oldValue = this.extension;
		this.extension = extension;
		pcs.firePropertyChange("extension", oldValue, extension);
	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(Queue queue) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Queue oldValue = this.queue;
		this.queue = queue;
		pcs.firePropertyChange("queue", oldValue, queue);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		State oldValue = this.state;
		this.state = state;
		pcs.firePropertyChange("state", oldValue, state);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		String oldValue = this.name;
		this.name = name;
		pcs.firePropertyChange("name", oldValue, name);
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.paused;
		this.paused = paused;
		// Both booleans are boxed for the event, so setting paused to its current value fires
		// nothing.
		pcs.firePropertyChange("paused", oldValue, paused);
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean oldValue = this.dynamic;
		this.dynamic = dynamic;
		pcs.firePropertyChange("dynamic", oldValue, dynamic);
	}
	
	public IndexedCollection<Statistic<?>> getStatistics() {
		return statistics;
	}

	public void addStatistic(Statistic<?> statistic) {
		// The element is added before listeners are told, so a listener reading getStatistics
		// already sees it.
		statistics.add(statistic);
		getCollectionChangeSupport().fireCollectionChange(
				CollectionChangeEvent.Type.ADD, "statistic", statistic);
	}

	public void removeStatistic(Statistic<?> statistic) {
		// Membership is tested through the id index, so a statistic whose id is absent is ignored
		// and no event fires. Removal runs while the event arguments are built, before listeners
		// are notified, and the event carries whatever remove returns.
		if (statistics.containsIndex("id", statistic.getId())) {
			getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "statistic",
					statistics.remove(statistic));
		}
	}

	@Override
	public String toString() {
		// Prints only the extension, the paused flag and the id; queue, name and state are left
		// out.
		StringBuilder builder = new StringBuilder();
		builder.append("Agent [extension=");
		builder.append(extension);
		builder.append(", paused=");
		builder.append(paused);
		builder.append(", getId()=");
		builder.append(getId());
		builder.append("]");
		return builder.toString();
	}

}
