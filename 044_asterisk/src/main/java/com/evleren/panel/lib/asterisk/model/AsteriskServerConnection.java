/*
 * Holds one Asterisk server connection: host, port, user name and password, a hash id derived from
 * them in the constructor, a connected flag and a collection of CoreServerInstance references.
 * With no setters for the four values, the hash id stays in step with them. References are added
 * and removed through methods that also fire collection change events.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.util.Utilities;

public class AsteriskServerConnection extends ModelObject {

	private static final long serialVersionUID = 1L;

	private String host;
	private int port;
	private String userName;
	private String password;

	@IndexedCollection.Indexed(true)
	private String hashId;
	/**
	 * The no-argument constructor leaves this null, so the reference methods need an instance from
	 * the four-argument constructor.
	 */
	private BaseIndexedCollection<CoreServerInstance> coreServerInstanceReferences;

	private boolean connected = false;

	public AsteriskServerConnection() {
	}

	public AsteriskServerConnection(String host, int port, String userName, String password) {
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.coreServerInstanceReferences = new BaseIndexedCollection<CoreServerInstance>(CoreServerInstance.class);
		// Hashes the plain concatenation of the four values, so host pbx, port 5038, user u and
		// password p hash the string pbx5038up.
		this.hashId = Utilities.md5HashString(host+port+userName+password);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	
	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getHashId() {
		return hashId;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		getPropertyChangeSupport().firePropertyChange("connected", this.connected, this.connected = connected);
	}
	
	public void addCoreServerReference(CoreServerInstance coreServerInstance) {
		coreServerInstanceReferences.add(coreServerInstance);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "coreServerReference", coreServerInstance);
	}
	public void removeCoreServerReference(CoreServerInstance coreServerReference) {
		// Fires REMOVE only when a reference with the same id is present, and passes the value
		// returned by remove as the event payload.
		if (coreServerInstanceReferences.containsIndex("id", coreServerReference.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "coreServerReference", coreServerInstanceReferences.remove(coreServerReference));
		}
	}
	
	public IndexedCollection<CoreServerInstance> getCoreServerInstanceReferences() {
		return coreServerInstanceReferences;
	}
}
