/*
 * Holds a server's name and URL as a model object identified by the constructor's id. Each setter
 * assigns the field and then fires a property change with the old and new value.
 */
package com.evleren.panel.lib.desktop.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class DesktopServerConfig extends ModelObject
{
	private static final long serialVersionUID = -5574542854537044798L;

	/**
	 * The annotation flags name as an indexed property for IndexedCollection holders.
	 */
	@IndexedCollection.Indexed(true)
	private String name;

	private String url;

	public DesktopServerConfig(String id)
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
		this.getPropertyChangeSupport().firePropertyChange("name", oldV, this.name);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		String oldV = this.url;
		this.url = url;
		this.getPropertyChangeSupport().firePropertyChange("url", oldV, this.url);
	}

}
