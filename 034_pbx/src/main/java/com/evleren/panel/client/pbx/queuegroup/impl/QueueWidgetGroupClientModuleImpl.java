/*
 * Keeps queue widget groups in memory in a map keyed by group id. addGroup and removeGroup change
 * that map and fire collection events under the property name "group", which is the same name the
 * listener methods register under. Each group is an inner object that fires property events for
 * "name" and "queue" when its setters are called. startup and shutdown only log, so the map starts
 * empty with every new module instance and is never reloaded.
 */
package com.evleren.panel.client.pbx.queuegroup.impl;

import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.pbx.queuegroup.QueueWidgetGroupClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeSupport;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueWidgetGroupClientModuleImpl extends BaseClientModule implements QueueWidgetGroupClientModule {

    private static final Logger logger = LoggerFactory.getLogger(QueueWidgetGroupClientModuleImpl.class);
    /**
     * The id is the only key, so two groups can never share an id.
     */
    private Map<String, QueueWidgetGroup> groups = new BPConcurrentHashMap<String, QueueWidgetGroup>();
    /**
     * Collection events are fired with this module as their source.
     */
    private CollectionChangeSupport collectionChangeSupport = new CollectionChangeSupport(this);

    public String getFactoryName() {
        return FACTORY_NAME;
    }

    public Class<?> getClassReference() {
        return QueueWidgetGroupClientModule.class;
    }

    @Override
    public void startup(ComponentContext context) {
        logger.debug("Starting QueueWidgetGroupClientModuleImpl");

    }

    @Override
    public void shutdown(ComponentContext context) {
        logger.debug("Stopping QueueWidgetGroupClientModuleImpl");
    }

    @Override
    public QueueWidgetGroup addGroup(String id, String name, Queue queue) {
        logger.debug("Adding queue widget group id:{} name:{}, queue:{}", id, name, queue);
        // A duplicate id returns the existing group unchanged, ignores the name and queue
        // arguments and fires no event. For example, addGroup("a","X",q1) followed by
        // addGroup("a","Y",q2) returns the group still named "X".
        QueueWidgetGroup group = groups.get(id);
        if (group == null) {
            group = new QueueWidgetGroupImpl(id, name, queue);
            groups.put(id, group);
            collectionChangeSupport.fireCollectionChange(
                    new CollectionChangeEvent(CollectionChangeEvent.Type.ADD, this, "group", group));
        }
        return group;
    }

    @Override
    public void removeGroup(String id) {
        logger.debug("Removing queue widget group id:{}", id);
        // An unknown id makes remove return null, so nothing is fired.
        QueueWidgetGroup group = groups.remove(id);
        if (group != null) {
            collectionChangeSupport.fireCollectionChange(
                    new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, this, "group", group));
        }
    }

    @Override
    public Set<QueueWidgetGroup> getGroups() {
        // Returns a fresh copy, so adding to or removing from the returned set does not touch the
        // module's map, but the group objects in it are the live ones.
        return new HashSet<QueueWidgetGroup>(groups.values());
    }

    @Override
    public void addGroupCollectionChangeListener(CollectionChangeListener listener) {
        collectionChangeSupport.addCollectionChangeListener("group", listener);
    }

    @Override
    public void removeGroupCollectionChangeListener(CollectionChangeListener listener) {
        collectionChangeSupport.removeCollectionChangeListener("group", listener);
    }

    /**
     * A non-static inner class, so each group holds a reference to its module and uses the
     * module's logger.
     */
    public class QueueWidgetGroupImpl implements QueueWidgetGroup {

        private String id;
        private String name;
        private Queue queue;
        private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

        public QueueWidgetGroupImpl(String id, String name, Queue queue) {
            super();
            this.id = id;
            this.name = name;
            this.queue = queue;
        }

        @Override
        public Queue getQueue() {
            return queue;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        } 
        
        @Override
        public void setName(String name) {
            logger.debug("Setting name of queue widget group id:{} name:{}", id, name);
            // The old value is read as an argument before the assignment runs, so listeners get
            // (old, new). PropertyChangeSupport skips the event when both values are equal and
            // non-null, so renaming "A" to "A" notifies no one.
            propertyChangeSupport.firePropertyChange("name", this.name, this.name = name);
        }
        
        @Override
        public void setQueue(Queue queue) {
            // Follows the same old-then-assign order as setName, but without logging.
            propertyChangeSupport.firePropertyChange("queue", this.queue, this.queue = queue);
        }

        @Override
        public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
            // Listeners are bound to one property name, so callers must pass "name" or "queue" to
            // receive events.
            propertyChangeSupport.addPropertyChangeListener(property, listener);
        }

        @Override
        public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
            propertyChangeSupport.removePropertyChangeListener(property, listener);
        }
    }
}
