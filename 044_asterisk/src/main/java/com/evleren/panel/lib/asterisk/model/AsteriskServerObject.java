/*
 * Base model object for the Asterisk model types, holding the server hash id that subclasses such
 * as AsteriskQueueEntry and AsteriskQueueMember pass to its constructor; the field carries the
 * IndexedCollection marker and its setter reports changes.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class AsteriskServerObject extends ModelObject {

	private static final long serialVersionUID = 1L;

	@IndexedCollection.Indexed
	private String asteriskServerHashId;

	public AsteriskServerObject() {
	}

	public AsteriskServerObject(String asteriskServerHashId) {
		this.asteriskServerHashId = asteriskServerHashId;
	}

	public String getAsteriskServerHashId() {
		return asteriskServerHashId;
	}

	public void setAsteriskServerHashId(String asteriskServerHashId) {
		getPropertyChangeSupport().firePropertyChange("asteriskServerHashId", this.asteriskServerHashId, this.asteriskServerHashId = asteriskServerHashId);
	}
}
