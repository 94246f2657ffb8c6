/*
 * Mirrors changes of a tracked Model to remote receivers. In addModelObject, each tracked object
 * gets this instance as its property and collection listener, and propertyChange and
 * collectionChange funnel into set, add and remove. Those methods raise the model version and
 * build a ModelEvent named after the mutator, such as setName. They send it through the
 * EventManager tagged with the transport key, and only then let ModelTracker update its own
 * tracking. The ids of tracked objects are kept, so an object the receivers already hold is sent
 * by id alone.
 */
package com.evleren.panel.lib.communication.mtl.manager;

import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.event.manager.EventManager;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.mtl.api.ModelTracker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelDispatcher extends ModelTracker implements
		PropertyChangeListener, CollectionChangeListener {

	/**
	 * Sink for every outgoing ModelEvent, assigned once in the constructor.
	 */
	private EventManager eventManager;

	/**
	 * Ids of the objects currently tracked here, added in addModelObject and removed in
	 * removeModelObject. The field has no initializer and is created on the first of those calls.
	 */
	private Set<String> knownModelObjectParamIds;

	private static Logger logger = LoggerFactory.getLogger(ModelDispatcher.class);

	/**
	 * Registration under the transport key happens in the ModelTracker constructor, and the
	 * declared reflective exceptions can only come from that super call.
	 */
	public ModelDispatcher(Model model, String modelTransportKey,
			EventManager eventManager) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		super(modelTransportKey, model);
		this.eventManager = eventManager;
	}

	/**
	 * Sends one event per property change in a fixed order: raise the version, build the event,
	 * send it, then update the tracker. Being synchronized, this dispatcher assigns version
	 * numbers in the same order it sends events.
	 */
	@Override
	protected synchronized void set(ModelObject obj, String type, Object oldVal,
			Object newVal) {
		logger.debug("Model value set id:" + obj.getId() + " type:" + type);
		// Each change takes a fresh version, because ModelReceiver drops any event whose version
		// is not above its own model's version.
		long objectVersion = ((Model) model).increaseVersion();

		// A property named "name" yields "setName", and an empty property name yields plain "set".
		String methodName = "set"
				+ (type.equals("") ? "" : Character.toUpperCase(type.charAt(0))
						+ type.substring(1));

		ModelEvent event = null;

		// Nothing is sent for a change from null to null, though the version increment above has
		// already happened.
		if (newVal == null && oldVal == null) {
			return;
		}
		
		Class<?> clazz = null;

		// When the new value is null, the parameter class comes from the old value, so clearing a
		// String property still reports String.class for the receiver's method lookup.
		if (newVal != null) {
			clazz = newVal.getClass();
		} else {
			clazz = oldVal.getClass();
		}

		try {
			String paramObjectId = null;
			
			Object parameter = null;
			if( newVal instanceof ModelObject ) {
				 paramObjectId = ((ModelObject) newVal).getId();
			}
			
			//Check if the param object is already known by the receiver.
			if (paramObjectId != null && knownModelObjectParamIds.contains(paramObjectId) ) {
				// Only the id travels, and the receiver resolves it from its own registry.
				parameter = null;
			} else {
				parameter = newVal;
			}

			if (parameter == null) {
				logger.debug(
						"Skipped serialization of ModelEvent parameter as the parameter should already be known by the receivers. param:{}",
						newVal);
			}

			// The event carries the target id and class, the mutator name, the parameter class,
			// the parameter id, the parameter itself unless it was elided, and the version.
			event = new ModelEvent(modelTransportKey, obj.getId(),
					obj.getClass(), methodName, clazz, paramObjectId,
					parameter, objectVersion);
		} catch (Exception e1) {
			logger.error("Failed to create ModelEvent", e1);
			return;
		}

		// A send failure is only logged, and the local tracker is still updated below.
		try {
			eventManager.sendMessageWithCustomProperty("12132d0cbec9be0169612cb3bf17e606",
					event, "mtl_deserialize_transport_key",
					modelTransportKey);

		} catch (MessageException e) {
			logger.error("Failed to dispatch model event", e);
		}

		// The tracker update comes after the send, so the known-id check above saw the tracked set
		// as it was before this change.
		try {
			super.set(obj, type, oldVal, newVal);
		} catch (Exception e) {
			logger.error("Failed to track model object", e);
		}
	}

	/**
	 * Same sequence as set, for an element added to a named collection: "items" gives "addItems".
	 */
	@Override
	public synchronized void add(ModelObject obj, String type, Object value) {
		logger.debug("Model element add id:" + obj.getId() + " type:" + type);
		long objectVersion = ((Model) model).increaseVersion();

		String methodName = "add"
				+ (type.equals("") ? "" : Character.toUpperCase(type.charAt(0))
						+ type.substring(1));

		ModelEvent event = null;
		try {

			String paramObjectId = null;
			Object parameter = null;
			
			if( value instanceof ModelObject ) {
				 paramObjectId = ((ModelObject) value).getId();
			}

			//Check if the param object is already known by the receiver.
			if (paramObjectId != null && knownModelObjectParamIds.contains(paramObjectId) ) {
				parameter = null;
			} else {
				parameter = value;
			}

			if (parameter == null) {
				logger.debug(
						"Skipped serialization of ModelEvent parameter as the parameter should already be known by the receivers. param:{}",
						value);
			}

			// On a null value, value.getClass() throws, and the catch turns that into a logged,
			// dropped event.
			event = new ModelEvent(modelTransportKey, obj.getId(),
					obj.getClass(), methodName, value.getClass(), paramObjectId,
					parameter, objectVersion);
		} catch (Exception e1) {
			logger.error("Failed to create ModelEvent", e1);
			return;
		}

		try {
			eventManager.sendMessageWithCustomProperty("12132d0cbec9be0169612cb3bf17e606",
					event, "mtl_deserialize_transport_key",
					modelTransportKey);
		} catch (MessageException e) {
			logger.error("Failed to dispatch model event", e);
		}

		try {
			super.add(obj, type, value);
		} catch (Exception e) {
			logger.error("Failed to track model object", e);
		}
	}

	@Override
	public synchronized void remove(ModelObject obj, String type, Object val) {
		logger.debug("Model element remove id:" + obj.getId() + " type:" + type);
		long objectVersion = ((Model) model).increaseVersion();
		String methodName = "remove"
				+ (type.equals("") ? "" : Character.toUpperCase(type.charAt(0))
						+ type.substring(1));
		ModelEvent event = null;
		try {

			String paramObjectId = null;
			Object parameter = null;
			
			if( val instanceof ModelObject ) {
				 paramObjectId = ((ModelObject) val).getId();
			}
			
			//Check if the param object is already known by the receivers
			if (paramObjectId != null && knownModelObjectParamIds.contains(paramObjectId) ) {
				parameter = null;
			} else {
				parameter = val;
			}

			if (parameter == null) {
				logger.debug(
						"Skipped serialization of ModelEvent parameter as the parameter should already be known by the receivers. param:{}",
						val);
			}

			event = new ModelEvent(modelTransportKey, obj.getId(),
					obj.getClass(), methodName, val.getClass(), paramObjectId,
					parameter, objectVersion);
		} catch (Exception e1) {
			logger.error("Failed to create ModelEvent", e1);
			return;
		}

		try {
			eventManager.sendMessageWithCustomProperty("12132d0cbec9be0169612cb3bf17e606",
					event, "mtl_deserialize_transport_key",
					modelTransportKey);
		} catch (MessageException e) {
			logger.error("Failed to dispatch model event", e);
		}

		try {
			super.remove(obj, type, val);
		} catch (Exception e) {
			logger.error("Failed to track model object", e);
		}

	}

	/**
	 * Detaches this dispatcher from every tracked object whose weak reference is still live, so
	 * their later changes are no longer sent. The tracker map and the known ids are left
	 * unchanged.
	 */
	public synchronized void clean() {
        for (WeakReference<ModelObject> ref : modelObjects.values()) {
        	ModelObject modelObject = ref.get();
        	if (modelObject != null) {
        		modelObject.removePropertyChangeListener(this);
        		modelObject.removeCollectionChangeListener(this);
        	}
        }
	}

	/**
	 * Called from ModelTracker when it starts tracking an object. It records the id so later
	 * events can refer to the object by id, then starts listening to it.
	 */
	@Override
	protected void addModelObject(ModelObject modelObject) {
		super.addModelObject(modelObject);
		//Init the id set for the first model object.
		if (knownModelObjectParamIds == null) {
			 knownModelObjectParamIds = new HashSet<String>();
		}
		logger.debug("Adding listener to model object " + modelObject.getId() + " " + modelObject.getClass().toString());
		knownModelObjectParamIds.add(modelObject.getId());
		modelObject.addPropertyChangeListener(this);
		modelObject.addCollectionChangeListener(this);
	}

	/**
	 * Reverse of addModelObject: the id is forgotten, so a later event carrying this object sends
	 * it in full, and listening stops.
	 */
	@Override
	protected void removeModelObject(ModelObject modelObject) {
		super.removeModelObject(modelObject);
		//Init the id set for the first model object.
		if (knownModelObjectParamIds == null) {
			knownModelObjectParamIds = new HashSet<String>();
		}
		logger.debug("Removing listener from model object " + modelObject.getId() + " " + modelObject.getClass().toString());
		knownModelObjectParamIds.remove(modelObject.getId());
		modelObject.removePropertyChangeListener(this);
		modelObject.removeCollectionChangeListener(this);
	}

	@Override
	public void collectionChange(CollectionChangeEvent evt) {
		// Only ModelObject sources are forwarded. An update is handled as a removal followed by an
		// addition.
		if (evt.getSource() instanceof ModelObject) {
			if (evt.getType() != CollectionChangeEvent.Type.ADD)
				remove((ModelObject) evt.getSource(), evt.getCollectionName(),
						evt.getValue());
			if (evt.getType() != CollectionChangeEvent.Type.REMOVE)
				add((ModelObject) evt.getSource(), evt.getCollectionName(),
						evt.getValue());
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Sources that are not ModelObjects are ignored, and the property name becomes the type
		// passed to set.
		if (evt.getSource() instanceof ModelObject) {
			set((ModelObject) evt.getSource(), evt.getPropertyName(),
					evt.getOldValue(), evt.getNewValue());
		}
	}

}
