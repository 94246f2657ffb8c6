/*
 * A client module contract that keeps groups of queue widgets, each with an id, a name that can
 * change and one Queue. Listeners can follow groups being added or removed, and each group reports
 * changes to its name or queue through property listeners.
 */
package com.evleren.panel.client.pbx.queuegroup;

import com.evleren.panel.client.module.ViewClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.Queue;

import java.beans.PropertyChangeListener;
import java.util.Set;

public interface QueueWidgetGroupClientModule extends ViewClientModule {

    /**
     * The implementation shown returns this name from getFactoryName and returns this interface
     * from getClassReference.
     */
    public static final String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.pbx.queuewidgetgroup";

    public QueueWidgetGroup addGroup(String id, String name, Queue queue);
    
    public void removeGroup(String id);
    
    public Set<QueueWidgetGroup> getGroups();
    
    public void addGroupCollectionChangeListener(CollectionChangeListener listener);
    
    public void removeGroupCollectionChangeListener(CollectionChangeListener listener);

    public interface QueueWidgetGroup {
        
        public String getId();

        public String getName();
        
        public void setName(String name);

        public Queue getQueue();

        public void setQueue(Queue queue);

        public void addPropertyChangeListener(String property, PropertyChangeListener listener);

        public void removePropertyChangeListener(String property, PropertyChangeListener listener);
    }

}
