/*
 * Checked exception that carries a ModelObject, which the catcher can read and the thrower can
 * replace through its accessors.
 */
package com.evleren.panel.lib.communication.mtl.api;

public class AlreadyClonedException extends Exception {
	private ModelObject cloneObject;
	private static final long serialVersionUID = 1L;

	public AlreadyClonedException(ModelObject cloneObject) {
		this.cloneObject = cloneObject;
	}

	public ModelObject getCloneObject() {
		return cloneObject;
	}

	public void setCloneObject(ModelObject cloneObject) {
		this.cloneObject = cloneObject;
	}

}
