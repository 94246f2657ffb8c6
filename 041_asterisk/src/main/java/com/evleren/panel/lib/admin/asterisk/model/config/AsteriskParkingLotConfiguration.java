/*
 * Describes one parking lot by name, identifier, and the extension and context it points to, with
 * each setter firing a property change with the old and new values. Unlike the extension class it
 * extends ModelObject directly, yet it is still a PermissionTarget built from its id, name and
 * identifier.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskParkingLotConfiguration extends ModelObject implements PermissionTarget {

	private static final long serialVersionUID = 7149933368658919383L;

	@IndexedCollection.Indexed
	private String name;

	/**
	 * Only identifier passes true to Indexed; name and both destination fields use the bare
	 * annotation.
	 */
	@IndexedCollection.Indexed(true)
	private String identifier;

	@IndexedCollection.Indexed
	private String destinationExtension;
	
	@IndexedCollection.Indexed
	private String destinationContext;
	
	public AsteriskParkingLotConfiguration() {
		super();
	}

	/**
	 * Sets only the id; name, identifier and destination stay null until their setters run.
	 */
	public AsteriskParkingLotConfiguration(String id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Captures the old name before overwriting it so the change event can carry both values.
		String oldValue = this.name;		
		this.name = name;
		getPropertyChangeSupport().firePropertyChange("name", oldValue, name);
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		String oldValue = this.identifier;
		this.identifier = identifier;
		getPropertyChangeSupport().firePropertyChange("identifier", oldValue, identifier);
	}

	public String getDestinationExtension() {
		return destinationExtension;
	}

	public void setDestinationExtension(String destinationExtension) {
		String oldValue = this.destinationExtension;
		this.destinationExtension = destinationExtension;
		getPropertyChangeSupport().firePropertyChange("destinationExtension", oldValue, destinationExtension);
	}

	public String getDestinationContext() {
		return destinationContext;
	}

	public void setDestinationContext(String destinationContext) {
		String oldValue = this.destinationContext;
		this.destinationContext = destinationContext;
		getPropertyChangeSupport().firePropertyChange("destinationContext", oldValue, destinationContext);
	}

	@Override
	public String getPermissionId() {
		// Permission id is the ModelObject id, so renaming the lot or changing its identifier
		// leaves permissions keyed the same.
		return getId();
	}

	@Override
	public String getPermissionDisplayName() {
		// Joins name and identifier as "Lot A <701>"; a null name or identifier appears as the
		// text "null".
		return getName() + " <" + getIdentifier() + ">";
	}

}
