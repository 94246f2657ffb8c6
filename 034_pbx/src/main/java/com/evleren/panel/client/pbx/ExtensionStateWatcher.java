/*
 * Keeps this object subscribed to every call segment reachable from one extension's devices, so
 * that any change among them ends in the extensionStateChanged hook. init walks extension →
 * devices → call segments. It counts each segment's linked, dialing-to and dialing-from neighbours
 * in callSegmentRegister, where listeners are attached on the first count and detached when the
 * count returns to zero. Extended call segments get listeners directly, without counting. Later
 * changes arrive through propertyChange and collectionChange, which repeat the same add and remove
 * steps. The running flag gates all event handling between init and destroy.
 */
package com.evleren.panel.client.pbx;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionStateWatcher implements CollectionChangeListener, PropertyChangeListener
{
	/**
	 * Root of the watched tree; init and destroy both walk its current device list.
	 */
	protected Extension extension;
	
	/**
	 * Segments that belong directly to one of the extension's devices. The event handlers follow
	 * relationship changes only for members of this set, so a segment reached only through a link
	 * is heard but its own links are not tracked. Copy-on-write lets listener threads call
	 * contains while segments are added or removed.
	 */
	protected Set<CallSegment> extensionCallSegments = new CopyOnWriteArraySet<CallSegment>();

	/**
	 * Volatile so that event threads see the false written by destroy and drop further events.
	 */
	protected volatile boolean running = false;
	
	/**
	 * Counts how many paths reach each segment: its own device, or being the linked, dialing-to or
	 * dialing-from segment of a member. For example, segment A on a device that is also linked
	 * from member B holds 2. Removing A drops it to 1 and keeps A's listeners until B's link goes
	 * too.
	 */
	private final ConcurrentHashMap<CallSegment, AtomicInteger> callSegmentRegister = new ConcurrentHashMap<CallSegment, AtomicInteger>();
	
	private static final Logger logger = LoggerFactory.getLogger(ExtensionStateWatcher.class);
	
	public ExtensionStateWatcher(Extension extension)
	{
		super();
		
		this.extension = extension;
	}
	
	public Extension getExtension() {
		return extension;
	}

	/**
	 * Sets running before subscribing, so events that arrive right after subscription are not
	 * dropped. Existing devices are walked before listening to the extension.
	 */
	public void init()
	{
		running = true;
		
		for(Device device : extension.getDevices())
		{
			addDevice(device);
		}
		
		extension.addCollectionChangeListener(this);
		extension.addPropertyChangeListener(this);
	}
	
	/**
	 * Clears running first so in-flight events stop changing the tracking. The extension listeners
	 * are then removed before devices are torn down.
	 */
	public void destroy()
	{
		running = false;
		
		extension.removeCollectionChangeListener(this);
		extension.removePropertyChangeListener(this);
		
		for(Device device : extension.getDevices())
		{
			removeDevice(device);
		}
		
		// Detaches listeners from any segment whose count did not reach zero through the device
		// teardown above.
		for(CallSegment callSegment : ((AbstractMap<CallSegment, AtomicInteger>) callSegmentRegister).keySet())
		{
			callSegment.removeCollectionChangeListener(this);
			callSegment.removePropertyChangeListener(this);
		}
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * Existing segments are tracked before subscribing, so a segment event cannot arrive for a
	 * device that is only half registered.
	 */
	protected void addDevice(Device device)
	{
		logger.debug("Adding device {} to extension {}", device, extension);
		
		for(CallSegment callSegment : device.getCallSegments())
		{
			addCallSegment(device, callSegment);
		}
		
		device.addCollectionChangeListener(this);
		device.addPropertyChangeListener(this);
	}

	/**
	 * Reverse order of addDevice: unsubscribe first, so no segment add or remove events interleave
	 * with the teardown loop.
	 */
	protected void removeDevice(Device device)
	{
		logger.debug("Removing device {} from extension {}", device, extension);
		
		device.removeCollectionChangeListener(this);
		device.removePropertyChangeListener(this);
		
		for(CallSegment callSegment : device.getCallSegments())
		{
			removeCallSegment(device, callSegment);
		}
	}
	
	/**
	 * Holds the segment's monitor, the same lock propertyChange and collectionChange take on a
	 * source segment. This stops a relationship change from being processed halfway through
	 * registration. Membership is set first because the handlers check it.
	 */
	protected void addCallSegment(Device device, CallSegment callSegment)
	{
		logger.debug("Adding call segment {} to device {}", callSegment, device);
		
		synchronized (callSegment) {
			
			extensionCallSegments.add(callSegment);
			
			if(callSegment.getExtendedCallSegment()!=null)
			{
				addExtendedCallSegment(callSegment, callSegment.getExtendedCallSegment());
			}
			
			if(callSegment.getLinkedCallSegment()!=null)
			{
				addLinkedCallSegment(callSegment, callSegment.getLinkedCallSegment());
			}
			
			for(CallSegment dialingToCallSegment:callSegment.getDialingToCallSegments())
			{
				addDialingToCallSegment(callSegment, dialingToCallSegment);
			}
			
			if(callSegment.getDialingFromCallSegment()!=null)
			{
				addDailingFromCallSegment(callSegment, callSegment.getDialingFromCallSegment());
			}
			
			// The segment's own device path counts once. If a link already reached it, the count
			// rises to 2 and no second listener is attached.
			addToCallSegmentRegister(callSegment);
		}
	}

	/**
	 * Mirrors addCallSegment under the same lock, dropping the segment's own count before undoing
	 * its relationships.
	 */
	protected void removeCallSegment(Device device, CallSegment callSegment)
	{
		logger.debug("Removing call segment {} from device {}", callSegment, device);
		
		synchronized (callSegment) {
			
			removeFromCallSegmentRegister(callSegment);
			
			if(callSegment.getExtendedCallSegment()!=null)
			{
				removeExtendedCallSegment(callSegment, callSegment.getExtendedCallSegment());
			}
			
			if(callSegment.getLinkedCallSegment()!=null)
			{
				removeLinkedCallSegment(callSegment, callSegment.getLinkedCallSegment());
			}
			
			for(CallSegment dialingToCallSegment:callSegment.getDialingToCallSegments())
			{
				removeDialingToCallSegment(callSegment, dialingToCallSegment);
			}

			if(callSegment.getDialingFromCallSegment()!=null)
			{
				removeDailingFromCallSegment(callSegment, callSegment.getDialingFromCallSegment());
			}
			
			// Leaves the member set last, so relationship events handled under this lock still see
			// the segment as a member until its teardown is complete.
			extensionCallSegments.remove(callSegment);
		}
	}

	/**
	 * The linked, dialing-to and dialing-from helpers only adjust the reference count; the parent
	 * is used just for logging.
	 */
	protected void addLinkedCallSegment(CallSegment parent, CallSegment callSegment)
	{
		logger.debug("Adding linked call segment {} to parent call segment {}", callSegment, parent);
		addToCallSegmentRegister(callSegment);
	}
	
	protected void removeLinkedCallSegment(CallSegment parent, CallSegment callSegment)
	{
		logger.debug("Removing linked call segment {} from parent call segment {}", callSegment, parent);
		removeFromCallSegmentRegister(callSegment);
	}
	
	protected void addDialingToCallSegment(CallSegment parent, CallSegment callSegment)
	{
		logger.debug("Adding dialing to call segment {} to parent call segment {}", callSegment, parent);
		addToCallSegmentRegister(callSegment);
	}
	
	protected void removeDialingToCallSegment(CallSegment parent, CallSegment callSegment)
	{
		logger.debug("Removing dialing to call segment {} from parent call segment {}", callSegment, parent);
		removeFromCallSegmentRegister(callSegment);
	}
	
	protected void addDailingFromCallSegment(CallSegment parent, CallSegment callSegment)
	{
		logger.debug("Adding dialing from call segment {} to parent call segment {}", callSegment, parent);
		addToCallSegmentRegister(callSegment);
	}
	
	protected void removeDailingFromCallSegment(CallSegment parent, CallSegment callSegment)
	{
		logger.debug("Removing dialing from call segment {} from parent call segment {}", callSegment, parent);
		removeFromCallSegmentRegister(callSegment);
	}
	
	/**
	 * Extended call segments bypass the register. Every add here is paired with a remove from the
	 * same parent, in removeCallSegment or when the extendedCallSegment property changes.
	 */
	protected void addExtendedCallSegment(CallSegment parent, ExtendedCallSegment extendedCallSegment)
	{
		logger.debug("Adding extended call segment {} to parent call segment {}", extendedCallSegment, parent);
		
		extendedCallSegment.addCollectionChangeListener(this);
		extendedCallSegment.addPropertyChangeListener(this);
		
	}
	
	protected void removeExtendedCallSegment(CallSegment parent, ExtendedCallSegment extendedCallSegment)
	{
		logger.debug("Removing extended call segment {} from parent call segment {}", extendedCallSegment, parent);
		
		extendedCallSegment.removeCollectionChangeListener(this);
		extendedCallSegment.removePropertyChangeListener(this);
	}
	
	/**
	 * Empty hook for subclasses. It runs after every event that passes the running check,
	 * including events that changed no tracking.
	 */
	protected void extensionStateChanged() 
	{
	}
	
	/**
	 * Monitor for changes in callsegments that belong to extension
	 * 	 
	 * Checks for linked, dialing from and extended call segment registrations or removals
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{	
		if (!this.isRunning()) return;
		
		// Handles only the linkedCallSegment and dialingFromCallSegment property names. Other
		// properties carrying segment values take no tracking action here.
		if (event.getSource() instanceof CallSegment && (event.getOldValue() instanceof CallSegment || event.getNewValue() instanceof CallSegment))
		{
			CallSegment soruceCallSegment = (CallSegment) event.getSource();
			
			synchronized (soruceCallSegment) {
				
				// Relationships are followed only from segments owned by the extension's devices.
				if(extensionCallSegments.contains(soruceCallSegment))
				{
					CallSegment oldBoundCallSegment = (CallSegment) event.getOldValue();
					CallSegment newBoundCallSegment = (CallSegment) event.getNewValue();
					
					// Old is removed before new is added. If both name the same segment, its count
					// dips by one and returns, and the segment is not unsubscribed unless another
					// path was also about to expire.
					if(oldBoundCallSegment!=null)
					{
						if(event.getPropertyName().equals("linkedCallSegment"))
						{
							removeLinkedCallSegment(soruceCallSegment, oldBoundCallSegment);
						}
						
						if(event.getPropertyName().equals("dialingFromCallSegment"))
						{
							removeDailingFromCallSegment(soruceCallSegment, oldBoundCallSegment);
						}
					}

					
					if(newBoundCallSegment!=null)
					{
						if(event.getPropertyName().equals("linkedCallSegment"))
						{
							addLinkedCallSegment(soruceCallSegment, newBoundCallSegment);
						}
						
						if(event.getPropertyName().equals("dialingFromCallSegment"))
						{
							addDailingFromCallSegment(soruceCallSegment, newBoundCallSegment);
						}
					}
				}
			}
		}
		
		else	
		if(event.getSource() instanceof CallSegment && event.getPropertyName().equals("extendedCallSegment") && (event.getOldValue() instanceof ExtendedCallSegment || event.getNewValue() instanceof ExtendedCallSegment))
		{
			// Replaces listeners on the extended call segment: the old value is unsubscribed and
			// the new one subscribed, either side possibly null.
			CallSegment soruceCallSegment = (CallSegment) event.getSource();
			
			synchronized (soruceCallSegment) {
				
				if(extensionCallSegments.contains(soruceCallSegment))
				{
					ExtendedCallSegment oldExtendedCallSegment = (ExtendedCallSegment) event.getOldValue();
					ExtendedCallSegment newExtendedCallSegment = (ExtendedCallSegment) event.getNewValue();
					
					if(oldExtendedCallSegment!=null)
					{
						removeExtendedCallSegment(soruceCallSegment, oldExtendedCallSegment);
					}
					
					if(newExtendedCallSegment!=null)
					{
						addExtendedCallSegment(soruceCallSegment, newExtendedCallSegment);
					}	
				}
			}
		}
		
		extensionStateChanged();
	}
	
	/**
	 * Monitor for changes in devices, call segments and dialing to call segments that belong to extension 
	 */
	@Override
	public void collectionChange(CollectionChangeEvent event)
	{
		// After destroy, events from objects not yet unsubscribed are ignored, including the
		// state-changed hook.
		if (!this.isRunning()) return;
		
		// Any event type other than ADD is treated as a removal, here and in the two branches
		// below.
		if(event.getSource() instanceof Extension && event.getValue() instanceof Device && event.getCollectionName().equals("device"))
		{
			Device device = (Device) event.getValue();
			
			if(event.getType()==CollectionChangeEvent.Type.ADD)
				addDevice(device);
			else
				removeDevice(device);
		}
		else
		if(event.getSource() instanceof Device && event.getValue() instanceof CallSegment && event.getCollectionName().equals("callSegment"))
		{
			Device device = (Device) event.getSource();
			CallSegment callSegment = (CallSegment) event.getValue();
			
			if(event.getType()==CollectionChangeEvent.Type.ADD)
				addCallSegment(device, callSegment);
			else
				removeCallSegment(device, callSegment);
		}
		else
		if(event.getSource() instanceof CallSegment && event.getValue() instanceof CallSegment && event.getCollectionName().equals("dialingToCallSegment"))
		{
			// Dialing-to changes arrive as collection events, unlike linked and dialing-from,
			// which arrive as property changes.
			CallSegment callSegment = (CallSegment) event.getSource();
			
			synchronized (callSegment) {
				
				CallSegment dialingToCallSegment = (CallSegment) event.getValue();
				
				if(extensionCallSegments.contains(callSegment))
				{
					if(event.getType()==CollectionChangeEvent.Type.ADD)
						addDialingToCallSegment(callSegment, dialingToCallSegment);
					else
						removeDialingToCallSegment(callSegment, dialingToCallSegment);	
				}
			}
		}
		
		extensionStateChanged();
	}
	
	/**
	 * Adds a call segment to the register.
	 * 
	 * If the call segment is previously not added to the register then 
	 * it will add listeners for state changes related to the callsegment
	 *  
	 * @param callSegment the callsegment to add to the register
	 */
	private void addToCallSegmentRegister(CallSegment callSegment){
		// The lock makes putIfAbsent together with attaching the listeners atomic against
		// removeFromCallSegmentRegister for the same segment.
		synchronized (callSegment) {
		AtomicInteger hold = new AtomicInteger(1);
		AtomicInteger get = callSegmentRegister.putIfAbsent(callSegment, hold);
		
		// A null result means this call created the entry with count 1, so listeners are attached
		// exactly once.
		if (get == null) {
			callSegment.addCollectionChangeListener(this);
			callSegment.addPropertyChangeListener(this);
		}
		else
			get.incrementAndGet();
		}
	}
	
	/**
	 * A segment never registered is ignored. Otherwise the count drops by one, and at zero the
	 * entry is deleted and both listeners are removed.
	 */
	private void removeFromCallSegmentRegister(CallSegment callSegment){
		synchronized (callSegment) {
		AtomicInteger val = callSegmentRegister.get(callSegment);
		
		if (val != null){
			if (val.decrementAndGet() == 0){
				callSegmentRegister.remove(callSegment);
				callSegment.removeCollectionChangeListener(this);
				callSegment.removePropertyChangeListener(this);
			}
		}
		}
	}
}
