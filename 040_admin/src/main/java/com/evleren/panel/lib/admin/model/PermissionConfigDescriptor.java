/*
 * Describes one configurable permission: an identifier, a display name, a description and the
 * subject class it applies to. Each setter stores the new value and then fires a property change
 * with old and new values through the inherited support. Descriptors sort by display name ignoring
 * case, and subjectClass is marked as an index for IndexedCollection lookups.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class PermissionConfigDescriptor extends ModelObject
implements Comparable<PermissionConfigDescriptor> {

	private String identifier;

	private String displayName;

	private String description;

	@IndexedCollection.Indexed
	private Class<?> subjectClass;

	private static final long serialVersionUID = 1L;

	public PermissionConfigDescriptor() {
		super();
	}

	/**
	 * Assigns the fields directly, so building a descriptor fires no property change events.
	 */
	public PermissionConfigDescriptor(
		String identifier, String displayName, String description, Class<?> subjectClass) {

		this.identifier = identifier;
		this.displayName = displayName;
		this.description = description;
		this.subjectClass = subjectClass;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		String oldValue;

		oldValue = this.identifier;
		this.identifier = identifier;

		// PropertyChangeSupport skips the notification when old and new values are equal and
		// non-null, so setting the same identifier twice notifies once.
		pcs.firePropertyChange(
			"identifier", oldValue, this.identifier);
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		String oldValue;

		oldValue = this.displayName;
		this.displayName = displayName;

		pcs.firePropertyChange(
			"displayName", oldValue, this.displayName);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		String oldValue;

		oldValue = this.description;
		this.description = description;

		pcs.firePropertyChange(
			"description", oldValue, this.description);
	}

	/**
	 * @return the subjectClass
	 */
	public Class<?> getSubjectClass() {
		return subjectClass;
	}

	/**
	 * @param subjectClass the subjectClass to set
	 */
	public void setSubjectClass(Class<?> subjectClass) {
		PropertyChangeSupport pcs; pcs = this.getPropertyChangeSupport();
		Class<?> oldValue;

		oldValue = this.subjectClass;
		this.subjectClass = subjectClass;

		pcs.firePropertyChange(
			"subjectClass", oldValue, this.subjectClass);
	}

	@Override
	public int compareTo(PermissionConfigDescriptor other) {
		// Both display names must be non-null; "alpha" sorts before "Beta", and "Edit" and "edit"
		// compare as 0, so a sorted set keeps only one of them.
		return this.getDisplayName().compareToIgnoreCase(other.getDisplayName());
	}

	@Override
	public String toString() {
		// Only identifier and subject class are printed; display name and description are left
		// out.
		StringBuilder sb; sb = new StringBuilder();

		sb.append("PermissionConfigDescriptor [");
		sb.append("identifier="); sb.append(this.identifier);
		sb.append(", subjectClass="); sb.append(this.subjectClass);
		sb.append("]");

		return sb.toString();
	}

}
