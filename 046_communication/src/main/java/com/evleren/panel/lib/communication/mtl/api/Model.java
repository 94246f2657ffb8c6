/*
 * Model object with a version counter starting at 0, read and incremented under the instance lock.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Model extends ModelObject implements Serializable {
	/**
	 * Left out of Jackson's JSON form.
	 */
	@JsonIgnore
	private long version = 0;
	private static final long serialVersionUID = 1L;

	public synchronized long increaseVersion() {
		version += 1;
		return version;
	}

	public synchronized long getVersion() {
		return version;
	}
}
