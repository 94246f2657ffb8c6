/*
 * A data object describing one conference room: a name, an identifier and a destination extension
 * and context. Each setter fires a property-change event with the old and new value. The object
 * also serves as a permission target, whose permission id is the model id.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskConfRoomConfiguration extends ModelObject implements PermissionTarget {
	private static final long serialVersionUID = -7319821129067758428L;
	/**
	 * Name and both destination fields are plain indexes, while identifier is marked
	 * Indexed(true).
	 */
	@IndexedCollection.Indexed
	private String name;
	@IndexedCollection.Indexed(true)
	private String identifier;
	@IndexedCollection.Indexed
	private String destinationExtension;
	@IndexedCollection.Indexed
	private String destinationContext;

	/**
	 * All fields stay null. Jackson's default deserialization uses this constructor and then fills
	 * the fields through setters.
	 */
	public AsteriskConfRoomConfiguration() {
	}

	/**
	 * This sets only the id, name and identifier. The destination extension and context stay null
	 * until their setters are called.
	 */
	public AsteriskConfRoomConfiguration(String id, String name, String identifier) {
		super(id);
		this.name = name;
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The previous value is saved before assignment so the event can report both the old and
		// the new value.
		String old = this.name;
		this.name = name;
		getPropertyChangeSupport().firePropertyChange("name", old, this.name);
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		String old = this.identifier;
		this.identifier = identifier;
		getPropertyChangeSupport().firePropertyChange("identifier", old, this.identifier);
	}

	public String getDestinationExtension() {
		return destinationExtension;
	}

	public void setDestinationExtension(String destinationExtension) {
		String old = this.destinationExtension;
		this.destinationExtension = destinationExtension;
		getPropertyChangeSupport().firePropertyChange("destinationExtension", old, this.destinationExtension);
	}

	public String getDestinationContext() {
		return destinationContext;
	}

	public void setDestinationContext(String destinationContext) {
		String old = this.destinationContext;
		this.destinationContext = destinationContext;
		getPropertyChangeSupport().firePropertyChange("destinationContext", old, this.destinationContext);
	}

	@Override
	public String getPermissionId() {
		// Permissions follow the model id, so renaming the room or changing its identifier does
		// not change which permission entries apply.
		return getId();
	}

	@Override
	public String getPermissionDisplayName() {
		// For name "Sales" and identifier "800" this returns "Sales <800>". A null field appears
		// as "null" through string concatenation.
		return getName() + " <" + getIdentifier() + ">";
	}
}
