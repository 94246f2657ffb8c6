/*
 * Holds the name, path and argument format string used to launch a binary, as a model object whose
 * id comes from the constructor. Each setter stores the new value first and then fires a property
 * change with the old and new value, so listeners on the inherited change support are told of
 * every update.
 */
package com.evleren.panel.lib.desktop.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

/**
 * A configuration model for launching a binary.
 */
public class BinaryLaunchConfig extends ModelObject
{
	private static final long serialVersionUID = -56413502839501440L;

	/**
	 * The annotation flags name as an indexed property for the IndexedCollection types that hold
	 * these objects.
	 */
	@IndexedCollection.Indexed(true)
	private String name;

	private String path;

	private String argumentFormatString;

	public BinaryLaunchConfig(String id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		String oldV = this.name;
		this.name = name;
		// The event fires only after the field is assigned, so a listener that calls getName()
		// sees the new value.
		this.getPropertyChangeSupport().firePropertyChange("name", oldV, this.name);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		String oldV = this.path;
		this.path = path;
		this.getPropertyChangeSupport().firePropertyChange("path", oldV, this.path);
	}

	public String getArgumentFormatString()
	{
		return argumentFormatString;
	}

	public void setArgumentFormatString(String argumentFormatString)
	{
		String oldV = this.argumentFormatString;
		this.argumentFormatString = argumentFormatString;
		this.getPropertyChangeSupport().firePropertyChange("argumentFormatString", oldV, this.argumentFormatString);
	}

}
