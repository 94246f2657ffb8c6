package com.evleren.panel.admin.ui;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.i18n.Language;

@SuppressWarnings("serial")
public class AdministrationListComposite<T extends ModelObject>
		extends VerticalLayout implements CollectionChangeListener {
	
	private static final long serialVersionUID = 2468797604373942615L;

	/**
	 * The rootUI associated with this UI component.
	 */
	private final AdministrationRootUI rootUI;
	
	/**
	 * The parent object of objects in this list.
	 */
	private ModelObject parent;
	
	/**
	 * The parent collection name.
	 */
	private String parentCollectionName;
	
	/**
	 * Whether or not this object is currently listening.
	 */
	private boolean isListening;
	
	/**
	 * The container for the objects in this component.
	 */
	private BeanItemContainer<T> container;
	
	/**
	 * The action bar with buttons for executing actions on the objects.
	 */
	private HorizontalLayout actionBar;
	
	/**
	 * The table used to display the list.
	 */
	private Table table;
	
	/**
	 * @param rootUI
	 */
	public AdministrationListComposite(final AdministrationRootUI rootUI) {
		super();
		this.rootUI = rootUI;
	}
	
	/**
	 * Sets the parent and collection.
	 * 
	 * @param parent
	 * @param collectionName
	 */
	public void setParentAndCollectionname(final ModelObject parent,
			final String collectionName) {
		// Compared by reference. While listening, the collection listener moves to the new parent,
		// so parent must then be non-null.
		if (this.parent == parent && this.parentCollectionName == collectionName) {
			return;
		}
		if (this.isListening) {
			this.parent.removeCollectionChangeListener(this.parentCollectionName, this);
			parent.addCollectionChangeListener(collectionName, this);
		}
		this.parent = parent;
		this.parentCollectionName = collectionName;
	}
	
	/**
	 * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
	 */
	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		
	}
	
	/**
	 * @see com.vaadin.ui.AbstractComponent#attach()
	 */
	@Override
	public void attach() {
		super.attach();
		// The listener is registered only when both parent and collection name are set. detach
		// removes it.
		if (this.parent != null && this.parentCollectionName != null) {
			this.parent.addCollectionChangeListener(this.parentCollectionName, this);
			this.isListening = true;
		}
	}
	
	/**
	 * @see com.vaadin.ui.AbstractComponent#detach()
	 */
	@Override
	public void detach() {
		super.detach();
		// Unregisters only what attach registered, then resets the flag so a later attach can
		// register again.
		if (this.isListening) {
			this.parent.removeCollectionChangeListener(this.parentCollectionName, this);
			this.isListening = false;
		}
	}
	
	/**
	 * An interface for actions that can be run on individual objects in a list.
	 * 
	 * @param <T> The object type
	 */
	public interface ListAction<T extends ModelObject> {
		
		/**
		 * Returns the action caption.
		 * 
		 * @return The caption
		 */
		public String getCaption(final Language language);
		
		/**
		 * Returns the action description.
		 * 
		 * @return The description.
		 */
		public String getDescription(final Language language);
		
		/**
		 * Executes the action.
		 * 
		 * @param item The action.
		 */
		public void onExecute(final T item);
	}
}
