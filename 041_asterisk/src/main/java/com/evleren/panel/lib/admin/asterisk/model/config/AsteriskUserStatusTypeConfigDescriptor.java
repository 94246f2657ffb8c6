/*
 * Describes one Asterisk status type by identifier, translation key, sort order and a priority
 * that starts at 0. The first three are set by the constructor and have only getters. Priority is
 * the only field with a setter, and that setter fires a property change.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskUserStatusTypeConfigDescriptor extends ModelObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Marked as an index field for IndexedCollection lookups.
	 */
	@IndexedCollection.Indexed(true)
	public String identifier;

	/**
	 * These fields are public, so code can write them directly, and a direct write fires no event;
	 * only setPriority notifies listeners.
	 */
	public String i18nKey;
	public int sortOrder;
	public int priority = 0;

	/**
	 * Priority is not a constructor parameter, so every new descriptor starts at 0.
	 */
	public AsteriskUserStatusTypeConfigDescriptor(String identifier, String i18nKey, int sortOrder) {
		super();
		this.identifier = identifier;
		this.i18nKey = i18nKey;
		this.sortOrder = sortOrder;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getI18nKey() {
		return i18nKey;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		int old = this.priority;
		this.priority = priority;
		pcs.firePropertyChange("priority", old, priority);
	}
}
