/*
 * Applies ModelEvents from a dispatcher to a local Model replica. handleModelEvent drops stale or
 * malformed events, finds the target object by id and resolves the parameter from the local
 * registry or from the event. It folds any received object graph into existing instances through
 * assimilateParameter. It then updates ModelTracker's bookkeeping and finally invokes the named
 * mutator reflectively on the target, choosing the overload by trying the parameter class, its
 * superclasses, its interfaces and its primitive form. The helpers at the end reach fields through
 * their getters and setters.
 */
package com.evleren.panel.lib.communication.mtl.manager;

import com.evleren.panel.lib.communication.mtl.api.ImmutableIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelEvent;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.mtl.api.ModelTracker;
import com.evleren.panel.lib.communication.util.Utilities;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelReceiver extends ModelTracker {

	private static Logger logger = LoggerFactory.getLogger(ModelReceiver.class);

	/**
	 * As in the dispatcher, registration happens in ModelTracker, and the declared exceptions come
	 * from that super call.
	 */
	public ModelReceiver(String modelTransportKey, Model model)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		super(modelTransportKey, model);
	}

	/**
	 * Synchronized, so events are applied one at a time against a consistent version and registry.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public synchronized void handleModelEvent(ModelEvent event) {
		logger.debug("Handling model event " + event);

		// Example: with a local version of 7, events of version 7 or lower are dropped and an
		// event of version 8 proceeds.
		if (((Model) model).getVersion() >= event.getVersion()) {
			// Event already included in the model version
			return;
		}

		String eventMethodName = event.getMethodName();
		// Only the three mutator prefixes that this method maps to tracker calls are accepted.
		if (eventMethodName == null
				|| !(eventMethodName.startsWith("set")
						|| eventMethodName.startsWith("add")
						|| eventMethodName.startsWith("remove"))) {
			logger.error("Failed to handle model event: Unsupported method name "
					+ eventMethodName);
			return;
		}

		ModelObject modelObject = null;

		if ((modelObject = getModelObject(event.getId())) == null) {
			logger.error("Failed to handle model event: Object with id "
					+ event.getId() + " not found in registry");
			return;
		}

		// Guards the reflective calls below, which look up methods on event.getClazz() and invoke
		// them on this object.
		if (event.getClazz() == null || !event.getClazz().isInstance(modelObject)) {
			logger.error("Failed to handle model event: Class "
					+ event.getClazz() + " does not match object with id "
					+ event.getId());
			return;
		}

		Object parameter = null;
		// A known parameter id takes precedence, so the receiver keeps using its own instance. The
		// carried parameter is the fallback, and it is null when the dispatcher elided it.
		if( event.getParameterId() != null ) {
			parameter = getModelObject(event.getParameterId());
			if (parameter != null) {
				//There is already a MO existing for the event parameter.
				logger.debug("Skipped query of ModelObject parameter due to the parameter object being known");
			}
		}
		if (parameter == null) {
			parameter = event.getParameter();
		}
		
		// If assimilation fails, the failure is logged and the parameter is used as received.
		if (parameter instanceof ModelObject) {
			try {
				parameter = assimilateParameter((ModelObject)parameter, new HashMap<String, ModelObject>());
			} catch (Exception e) {
				logger.error("Failed to assimilate parameter", e);
			}
		}
		
		// Update the local model

		Object oldValue = null;
		try {
			// For "setName", the getter getName or isName is read first, because the object still
			// holds the old value until the reflective call at the end. The tracker then receives
			// "name" with the old and new values.
			if (event.getMethodName().startsWith("set")) {
				Method meth = Utilities.retrieveGetOrIsMethod(event.getClazz(),
						event.getMethodName().substring(3));
				oldValue = meth.invoke(modelObject);
				set(modelObject, Utilities.lowerCaseFirstCharacter(event.getMethodName().substring(3)),
						oldValue, parameter);
			} else if (event.getMethodName().startsWith("add")) {
				// The remainder is fully lower-cased, so "addItems" gives "items". Remove events
				// are handled the same way.
				add(modelObject, event.getMethodName().replace("add", "")
						.toLowerCase(), parameter);				
			} else if (event.getMethodName().startsWith("remove")) {
				remove(modelObject, event.getMethodName().replace("remove", "")
						.toLowerCase(), parameter);
			}
		} catch (Exception e) {
			// Tracker errors are only logged, and the object itself is still updated below.
			logger.error("Failed to update model tracker", e);
		}

		// Set all types that should be matched by the method lookup

		ArrayList<Class<?>> paramClasses = new ArrayList<Class<?>>();
		// The matching type should be the first in the list
		paramClasses.add(event.getParamClass());
		// This set contains the parameter class itself again and Object, in HashSet iteration
		// order.
		paramClasses.addAll(getAllSuperClasses(event.getParamClass()));
		// Only interfaces declared directly on the parameter class are added, not those of its
		// superclasses.
		paramClasses.addAll(Arrays.asList(event.getParamClass().getInterfaces()));

		// Wrappers also try their primitive type, so an Integer parameter can match setCount(int).
		// The primitive goes last, after every reference type.
		if (event.getParamClass() == Byte.class) {
			paramClasses.add(byte.class);
		} else if (event.getParamClass() == Short.class) {
			paramClasses.add(short.class);
		} else if (event.getParamClass() == Integer.class) {
			paramClasses.add(int.class);
		} else if (event.getParamClass() == Long.class) {
			paramClasses.add(long.class);
		} else if (event.getParamClass() == Float.class) {
			paramClasses.add(float.class);
		} else if (event.getParamClass() == Double.class) {
			paramClasses.add(double.class);
		} else if (event.getParamClass() == Boolean.class) {
			paramClasses.add(boolean.class);
		} else if (event.getParamClass() == Character.class) {
			paramClasses.add(char.class);
		}

		Method meth = null;

		for (Class<?> clazz : paramClasses) {
			try {
				// getMethod finds public methods only, inherited ones included, and needs an exact
				// parameter type. A miss throws, and the next candidate is tried.
				meth = event.getClazz().getMethod(event.getMethodName(), clazz);
			} catch (Exception e) {
				// Failed to find specific matching method for type clazz
				continue;
			}
			if (meth != null) {
				break;
			}
		}

		if (meth == null) {
			logger.error("Failed to find method " + event.getMethodName() + "("
					+ event.getParamClass().getName() + ") in class "
					+ event.getClazz());
			return;
		}

		try {
			// Applies the change to the local object, passing a null parameter as null.
			meth.invoke(modelObject, parameter);
		} catch (Exception e) {
			logger.error("Failed to handle model event", e);
		}

	}

	/**
	 * Make sure that the given object does not duplicate preexisting ModelObject instances 
	 */
	@SuppressWarnings("unchecked")
	private ModelObject assimilateParameter(ModelObject object, Map<String, ModelObject> tracker) throws IllegalArgumentException, IllegalAccessException {
		ModelObject storedObject = null;
		// Returns an instance already seen in this walk or already registered locally, so the
		// caller gets the existing object and the walk stops at known nodes.
		if ((storedObject = tracker.get(object.getId())) != null || (storedObject = getModelObject(object.getId())) != null) {
			return storedObject;
		}
		
		// The object is recorded before recursing, so a cycle leading back to it returns this
		// instance instead of looping.
		tracker.put(object.getId(), object);

        // Walks every declared field of the class and its superclasses. Values are read and
        // written through getters and setters, not through the fields directly.
        for (Field field : getAllFields(object.getClass())) {
            Class<?> fieldType = field.getType();

            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            try {
	            // Each ModelObject element is replaced by its assimilated counterpart, and other
	            // elements stay as they are.
	            if (Set.class.isAssignableFrom(fieldType)) {
	                Set<?> set = (Set<?>)getFieldValue(object, field);
	
	                if (set != null) {
		                // Iterate over a copy, the set is modified in the loop
		                for (Object child : new ArrayList<Object>(set)) {
		                	if (child instanceof ModelObject) {
			                	set.remove(child);
			                	((Set<Object>)set).add(assimilateParameter((ModelObject)child, tracker));
		                	}
		                }
	                }
	            } else if (IndexedCollection.class.isAssignableFrom(fieldType) && !ImmutableIndexedCollection.class.isAssignableFrom(fieldType)) {
	                // Reached only for mutable indexed collections. Each element is removed and
	                // re-added as its assimilated counterpart.
	                IndexedCollection<ModelObject> collection = (IndexedCollection<ModelObject>)getFieldValue(object, field);
	
	                if (collection != null) {
		                for (ModelObject child : collection.values()) {
		                	collection.remove(child);
		                	collection.add(assimilateParameter(child, tracker));
		                }
	                }
	            } else if (ModelObject.class.isAssignableFrom(fieldType)) {
		            ModelObject modelObject = (ModelObject)getFieldValue(object, field);
		            
		            if (modelObject != null) {
			            // A field holding a ModelObject is reset to the assimilated instance
			            // through its setter.
			            setFieldValue(object, field, assimilateParameter(modelObject, tracker));
		            }
	            }
	        } catch (Exception e) {
	        	// A failing field is logged, and the walk continues with the next field.
	        	logger.error("Failed to assimilate field {} ", field, e);
	        }
        }

		return object;
	}
	
	/**
	 * Collects fields into a HashSet, so their order is unspecified. The recursion ends at Object,
	 * whose superclass is null.
	 */
	private static Set<Field> getAllFields(Class<?> type) {
        Set<Field> fields = new HashSet<Field>();
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        if (type.getSuperclass() != null) {
            fields.addAll(getAllFields(type.getSuperclass()));
        }
        return fields;
    }

    private static Object getFieldValue(Object object, Field field) throws SecurityException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The getter is looked up on the field's declaring class by field name, through
        // Utilities.retrieveGetOrIsMethod.
        Method getter = locateGetterForField(field);
        return getter.invoke(object);
    }

    private static void setFieldValue(Object object, Field field, Object value) throws SecurityException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setter = locateSetterForField(field);
        setter.invoke(object, value);
    }

    private static Method locateSetterForField(Field field) throws NoSuchMethodException, SecurityException {
        // For a field "owner" this requires setOwner, declared on the field's own class with
        // exactly the field's type. Otherwise NoSuchMethodException is thrown, which
        // assimilateParameter logs for that field.
        return field.getDeclaringClass().getDeclaredMethod("set" + Utilities.upperCaseFirstCharacter(field.getName()), new Class<?>[] { field.getType() });
    }

    private static Method locateGetterForField(Field field) throws SecurityException, NoSuchMethodException {
        return Utilities.retrieveGetOrIsMethod(field.getDeclaringClass(), field.getName());
    }


	/**
	 * Returns the class itself plus every superclass up to Object, unordered.
	 */
	private static Set<Class<?>> getAllSuperClasses(Class<?> clazz) {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		Class<?> current = clazz;
		
		while (current != null) {
			classes.add(current);
			
			current = current.getSuperclass();
		}
		
		return classes;
	}
}
