/*
 * Keeps listeners on every call segment of a container and on the segments they reference, and
 * calls containerStateChanged after each event that arrives while running. init registers the
 * segments the container already holds, then subscribes to the container itself. Collection events
 * add or drop top-level segments and dialing-to children. Property events swap linked,
 * dialing-from and extended references. Referenced segments are counted in a shared register, so a
 * segment that several parents point at keeps its listeners until the last parent releases it, and
 * destroy unsubscribes everything.
 */
package com.evleren.panel.client.pbx;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallSegmentContainer;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses react by overriding containerStateChanged, which runs after the watcher has updated
 * its own subscriptions for that event.
 */
public class CallSegmentContainerStateWatcher implements CollectionChangeListener, PropertyChangeListener {
	
	protected CallSegmentContainer callSegmentContainer;
	
	/**
	 * Holds the top-level segments taken from the container, and property and dialing-to events
	 * act only when their source is in this set. Copy-on-write lets contains run while events add
	 * or remove entries.
	 */
	protected Set<CallSegment> callSegments = new CopyOnWriteArraySet<CallSegment>();
	/**
	 * Volatile because the callbacks may read it on threads other than the one that calls init and
	 * destroy. While it is false, both callbacks return without doing anything.
	 */
	protected volatile boolean running = false;
	
	// call segment might be a child object of more then one parent segment
	private final ConcurrentHashMap<CallSegment, AtomicInteger> callSegmentRegister = new ConcurrentHashMap<CallSegment, AtomicInteger>();
	
	private static final Logger logger = LoggerFactory.getLogger(CallSegmentContainerStateWatcher.class);
	
	public CallSegmentContainerStateWatcher(CallSegmentContainer callSegmentContainer) {
		this.callSegmentContainer = callSegmentContainer;
	}
	
	public CallSegmentContainer getCallSegmentContainer() {
		return callSegmentContainer;
	}
	
	/**
	 * Sets running before walking the segments, so events raised once listeners are attached are
	 * not dropped. Existing segments are registered before the container subscription, so
	 * container events are seen only from that point on.
	 */
	public void init() {
		running = true;
		for(CallSegment callSegment: callSegmentContainer.getCallSegments()) {
			addCallSegment(callSegment);
		}
		callSegmentContainer.addCollectionChangeListener(this);
		callSegmentContainer.addPropertyChangeListener(this);
	}
	
	/**
	 * Clears running first, so callbacks that arrive during teardown return early. After each
	 * container segment is released, any segment still in the register (count not yet zero) has
	 * its listeners detached directly, and the register entries themselves are left in place.
	 */
	public void destroy() {
		running = false;
		callSegmentContainer.removeCollectionChangeListener(this);
		callSegmentContainer.removePropertyChangeListener(this);
		for(CallSegment callSegment: callSegmentContainer.getCallSegments()) {
			removeCallSegment(callSegment);
		}
		for(CallSegment callSegment: callSegmentRegister.keySet()) {
			callSegment.removeCollectionChangeListener(this);
			callSegment.removePropertyChangeListener(this);
		}
	}
	
	public boolean isRunning() {
		return running;
	}
		
	/**
	 * Locks the segment so a concurrent property event cannot swap its references while they are
	 * read. The segment itself is counted last, so a segment that is both top-level and referenced
	 * by another parent ends with a count of two.
	 */
	protected void addCallSegment(CallSegment callSegment) {
		logger.debug("Adding call segment {}", callSegment);
		synchronized(callSegment) {
			callSegments.add(callSegment);
			if (callSegment.getExtendedCallSegment() != null)
				addExtendedCallSegment(callSegment, callSegment.getExtendedCallSegment());
			if (callSegment.getLinkedCallSegment() != null)
				addLinkedCallSegment(callSegment, callSegment.getLinkedCallSegment());
			for(CallSegment dialingToCallSegment: callSegment.getDialingToCallSegments())
				addDialingToCallSegment(callSegment, dialingToCallSegment);
			if (callSegment.getDialingFromCallSegment() != null)
				addDailingFromCallSegment(callSegment, callSegment.getDialingFromCallSegment());
			addToCallSegmentRegister(callSegment);
		}
	}
	
	/**
	 * Releases in the reverse order of addCallSegment: the segment's own count first, then its
	 * references, and its membership in callSegments last. Locks the watcher, then the segment.
	 */
	protected synchronized void removeCallSegment(CallSegment callSegment) {
		logger.debug("Removing call segment {}", callSegment);
		synchronized(callSegment) {
			removeFromCallSegmentRegister(callSegment);
			if (callSegment.getExtendedCallSegment() != null)
				removeExtendedCallSegment(callSegment, callSegment.getExtendedCallSegment());
			if (callSegment.getLinkedCallSegment() != null)
				removeLinkedCallSegment(callSegment, callSegment.getLinkedCallSegment());
			for(CallSegment dialingToCallSegment: callSegment.getDialingToCallSegments())
				removeDialingToCallSegment(callSegment, dialingToCallSegment);
			if (callSegment.getDialingFromCallSegment() != null)
				removeDailingFromCallSegment(callSegment, callSegment.getDialingFromCallSegment());
			callSegments.remove(callSegment);
		}
	}

	/**
	 * Linked, dialing-to and dialing-from references all go through the counted register, and the
	 * parent argument is used only for logging.
	 */
	protected void addLinkedCallSegment(CallSegment parent, CallSegment callSegment) {
		logger.debug("Adding linked call segment {} to parent call segment {}", callSegment, parent);
		addToCallSegmentRegister(callSegment);
	}
	
	protected void removeLinkedCallSegment(CallSegment parent, CallSegment callSegment) {
		logger.debug("Removing linked call segment {} from parent call segment {}", callSegment, parent);
		removeFromCallSegmentRegister(callSegment);
	}
	
	protected void addDialingToCallSegment(CallSegment parent, CallSegment callSegment) {
		logger.debug("Adding dialing to call segment {} to parent call segment {}", callSegment, parent);
		addToCallSegmentRegister(callSegment);
	}
	
	protected void removeDialingToCallSegment(CallSegment parent, CallSegment callSegment) {
		logger.debug("Removing dialing to call segment {} from parent call segment {}", callSegment, parent);
		removeFromCallSegmentRegister(callSegment);
	}
	
	protected void addDailingFromCallSegment(CallSegment parent, CallSegment callSegment) {
		logger.debug("Adding dialing from call segment {} to parent call segment {}", callSegment, parent);
		addToCallSegmentRegister(callSegment);
	}
	
	protected void removeDailingFromCallSegment(CallSegment parent, CallSegment callSegment) {
		logger.debug("Removing dialing from call segment {} from parent call segment {}", callSegment, parent);
		removeFromCallSegmentRegister(callSegment);
	}
	
	/**
	 * Extended segments are not counted and get their listeners attached directly, so each add
	 * must be paired with exactly one removeExtendedCallSegment.
	 */
	protected void addExtendedCallSegment(CallSegment parent, ExtendedCallSegment extendedCallSegment) {
		logger.debug("Adding extended call segment {} to parent call segment {}", extendedCallSegment, parent);
		extendedCallSegment.addCollectionChangeListener(this);
		extendedCallSegment.addPropertyChangeListener(this);
	}
	
	protected void removeExtendedCallSegment(CallSegment parent, ExtendedCallSegment extendedCallSegment) {
		logger.debug("Removing extended call segment {} from parent call segment {}", extendedCallSegment, parent);
		extendedCallSegment.removeCollectionChangeListener(this);
		extendedCallSegment.removePropertyChangeListener(this);
	}
	
	/**
	 * Hook for subclasses, empty here, called at the end of every callback that passes the running
	 * check, including events that changed nothing.
	 */
	protected void containerStateChanged() {
		
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (!isRunning())
			return;
		// Handles reference swaps whose old or new value is a CallSegment. Only the
		// linkedCallSegment and dialingFromCallSegment names act, and other names fall through to
		// the hook.
		if (event.getSource() instanceof CallSegment && (event.getOldValue() instanceof CallSegment || event.getNewValue() instanceof CallSegment)) {
			CallSegment soruceCallSegment = (CallSegment)event.getSource();
			synchronized(soruceCallSegment) {
				// Events from segments that are only referenced, not top-level, leave
				// registrations unchanged.
				if (callSegments.contains(soruceCallSegment)) {				
					CallSegment oldBoundCallSegment = (CallSegment)event.getOldValue();
					CallSegment newBoundCallSegment = (CallSegment)event.getNewValue();
					// The old value is released before the new one is counted. If both are the
					// same segment held once, its count goes from 1 to 0 and its listeners are
					// detached, then the count returns to 1 and the listeners are reattached.
					if (oldBoundCallSegment != null) {
						if (event.getPropertyName().equals("linkedCallSegment")) {
							removeLinkedCallSegment(soruceCallSegment, oldBoundCallSegment);
						}
						if (event.getPropertyName().equals("dialingFromCallSegment")) {
							removeDailingFromCallSegment(soruceCallSegment, oldBoundCallSegment);
						}
					}
					if (newBoundCallSegment != null) {
						if (event.getPropertyName().equals("linkedCallSegment")) {
							addLinkedCallSegment(soruceCallSegment, newBoundCallSegment);
						}
						if (event.getPropertyName().equals("dialingFromCallSegment")) {
							addDailingFromCallSegment(soruceCallSegment, newBoundCallSegment);
						}
					}
				}
			}
		}
		else if (event.getSource() instanceof CallSegment && event.getPropertyName().equals("extendedCallSegment") &&
				(event.getOldValue() instanceof ExtendedCallSegment|| event.getNewValue() instanceof ExtendedCallSegment)) {
			CallSegment soruceCallSegment = (CallSegment)event.getSource();
			synchronized(soruceCallSegment) {
				if (callSegments.contains(soruceCallSegment)) {
					ExtendedCallSegment oldExtendedCallSegment = (ExtendedCallSegment)event.getOldValue();
					ExtendedCallSegment newExtendedCallSegment = (ExtendedCallSegment)event.getNewValue();
					if (oldExtendedCallSegment != null) {
						removeExtendedCallSegment(soruceCallSegment, oldExtendedCallSegment);
					}
					if (newExtendedCallSegment != null) {
						addExtendedCallSegment(soruceCallSegment, newExtendedCallSegment);
					}
				}
			}
		}
		containerStateChanged();
	}
	

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		if (!isRunning())
			return;
		// Container membership events, where any type other than ADD is treated as a removal.
		if (event.getSource() instanceof CallSegmentContainer && event.getValue() instanceof CallSegment && event.getCollectionName().equals("callSegment")) {
			CallSegment callSegment =  (CallSegment) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addCallSegment(callSegment);
			}
			else {
				removeCallSegment(callSegment);
			}
		}
		else if (event.getSource() instanceof CallSegment && event.getValue() instanceof CallSegment && event.getCollectionName().equals("dialingToCallSegment")) {
			// A change to the dialing-to list of a tracked segment adjusts the child's count while
			// the parent's lock is held.
			CallSegment callSegment =  (CallSegment) event.getSource();
			synchronized(callSegment) {
				CallSegment dialingToCallSegment =  (CallSegment) event.getValue();
				if (callSegments.contains(callSegment)) {
					if (event.getType() == CollectionChangeEvent.Type.ADD) {
						addDialingToCallSegment(callSegment, dialingToCallSegment);
					}
					else {
						removeDialingToCallSegment(callSegment, dialingToCallSegment);
					}
				}
			}
		}
		containerStateChanged();
	}	
	
	/**
	 * putIfAbsent decides which caller is first: only the caller whose fresh counter was stored
	 * attaches listeners, and later callers increment. For example, a segment linked from A and
	 * dialing from B reaches a count of 2.
	 */
	private void addToCallSegmentRegister(CallSegment callSegment) {
		synchronized(callSegment) {
			AtomicInteger hold = new AtomicInteger(1);
			AtomicInteger get = callSegmentRegister.putIfAbsent(callSegment, hold);
			if (get == null) {
				callSegment.addCollectionChangeListener(this);
				callSegment.addPropertyChangeListener(this);
			}
			else {
				get.incrementAndGet();
			}
		}
	}
	
	/**
	 * A count that reaches zero removes the entry and detaches listeners. With a count of 2, one
	 * release leaves 1 and listening continues, and a segment not in the register is ignored.
	 */
	private void removeFromCallSegmentRegister(CallSegment callSegment) {
		synchronized(callSegment) {
			AtomicInteger val = callSegmentRegister.get(callSegment);
			if (val != null && val.decrementAndGet() == 0) {
				callSegmentRegister.remove(callSegment);
				callSegment.removeCollectionChangeListener(this);
				callSegment.removePropertyChangeListener(this);
			}
		}
	}
}
