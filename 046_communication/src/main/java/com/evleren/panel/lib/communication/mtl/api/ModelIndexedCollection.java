package com.evleren.panel.lib.communication.mtl.api;

import java.util.Iterator;

/**
 * A model object wrapping an IndexedCollection so that element changes fire collection-change
 * events named "element".
 */
public class ModelIndexedCollection<T extends ModelObject> extends ModelObject implements Iterable<T> {

    /** Uid. */
    private static final long serialVersionUID = 5224193680967949688L;
    
    private IndexedCollection<T> elements;
    
    /**
     * Leaves elements null; the other methods need it set through the other constructor.
     */
    public ModelIndexedCollection() {}
    
    public ModelIndexedCollection(IndexedCollection<T> collection) {
        
        // The collection is held, not copied; changes made on it directly fire no events.
        this.elements = collection;
    }

    /**
     * Elements of this model.
     * 
     * @return The elements.
     */
    public IndexedCollection<T> getElements() {
    
        return this.elements;
    }

    /**
     * Add an element to the collection and fire a collection change.
     * 
     * @param element
     *            The element to add.
     */
    public void addElement(T element) {
        
        this.elements.add(element);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "element", element);
    }
    
    /**
     * Remove an element from the collection and fire a collection change if it was contained.
     * 
     * @param element
     *            The element to remove.
     */
    public void removeElement(T element) {
        
        // Elements are matched through the "id" index; an element not contained fires nothing. The
        // event carries what remove returns.
        if(this.elements.containsIndex("id", element.getId())) {
            
            this.getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE, "element", this.elements.remove(element));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<T> iterator() {

        return this.elements.values().iterator();
    }
}
