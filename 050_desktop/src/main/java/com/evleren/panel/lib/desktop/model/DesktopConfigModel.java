/*
 * Holds the desktop configuration: a global hotkey that defaults to "Ctrl+Shift+I", a core server
 * id left out of JSON, and two indexed collections of server and binary launch configs. Scalar
 * setters fire property changes, while the add and remove methods change a collection and then
 * fire a collection change event labelled "server" or "binary". Removal first checks the
 * collection's "id" index and returns early when the given object's id is absent, so no event
 * fires in that case.
 */
package com.evleren.panel.lib.desktop.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class DesktopConfigModel extends Model
{

	private static final long serialVersionUID = -6454707240030783482L;

	private String globalHotkey = "Ctrl+Shift+I";

	/**
	 * Skipped by Jackson, so this value is neither written to nor read from the JSON form.
	 */
	@JsonIgnore
	private String coreServerId;

	private final BaseIndexedCollection<DesktopServerConfig> servers = new BaseIndexedCollection<DesktopServerConfig>(
			DesktopServerConfig.class);
	/**
	 * Jackson uses the key "binaries" even though the field and its getter say "binarys"; keep the
	 * annotation if the field is renamed.
	 */
	@JsonProperty("binaries")
	private final BaseIndexedCollection<BinaryLaunchConfig> binarys = new BaseIndexedCollection<BinaryLaunchConfig>(
			BinaryLaunchConfig.class);

	public void setGlobalHotkey(String globalHotKey)
	{
		String oldV = this.globalHotkey;
		this.globalHotkey = globalHotKey;
		this.getPropertyChangeSupport().firePropertyChange("globalHotkey", oldV, this.globalHotkey);
	}

	public String getCoreServerId()
	{
		return this.coreServerId;
	}

	public void setCoreServerId(String coreServerId)
	{
		String oldV = this.coreServerId;
		this.coreServerId = coreServerId;
		this.getPropertyChangeSupport().firePropertyChange("coreServerId", oldV, this.coreServerId);
	}

	public String getGlobalHotkey()
	{
		return globalHotkey;
	}

	/**
	 * This returns the live collection, so items added or removed through it directly skip the
	 * events that addServer and removeServer fire.
	 */
	public IndexedCollection<DesktopServerConfig> getServers()
	{
		return this.servers;
	}

	public void addServer(DesktopServerConfig config)
	{
		this.servers.add(config);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "server", config);
	}

	public void removeServer(DesktopServerConfig config)
	{
		// A config whose id is not in the "id" index is ignored and fires no REMOVE event.
		if (!this.servers.containsIndex("id", config.getId()))
		{
			return;
		}
		// The event carries the object that remove returns rather than the argument.
		config = this.servers.remove(config);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "server", config);
	}

	public IndexedCollection<BinaryLaunchConfig> getBinarys()
	{
		return this.binarys;
	}

	public void addBinary(BinaryLaunchConfig config)
	{
		this.binarys.add(config);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "binary", config);
	}

	public void removeBinary(BinaryLaunchConfig config)
	{
		if (!this.binarys.containsIndex("id", config.getId()))
		{
			return;
		}
		config = this.binarys.remove(config);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "binary", config);
	}

}
