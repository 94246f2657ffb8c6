/*
 * Holds the admin side's server settings and the live collections that describe the installation:
 * administrators, core server instances, modules, system modules, repositories and remote agents.
 * It also holds single server-instance references and the module update state. Most setters read
 * the old value, store the new one, then fire a property change through the inherited
 * PropertyChangeSupport. Add and remove methods change their indexed collection first and then
 * fire a collection change event, so listeners always see the model already updated. The
 * collections are created only by the ten-argument constructor.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent.Type;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.util.CommunicationManager.TransportType;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ConfigurationModel extends Model {
    
    private int serverWebPort = -1; // web port
    private int serverWebSSLPort = -1; // web SSL port
    /**
     * All five enabled flags start true, so a model built with the no-argument constructor reports
     * every part as enabled until a setter or the full constructor says otherwise.
     */
    private boolean serverEnabled = true;
    private boolean administrationInterfaceEnabled = true;
    private boolean clientInterfaceEnabled = true;
    private boolean communicationManagerEnabled = true;
    private boolean agentEnabled = true;
    
    @JsonIgnore
    private String sslKeystoreFileName;
    
    /**
     * Broker transport, host and port have getters but no setters. The ten-argument constructor is
     * the only place they get values; after the no-argument constructor they stay null, null and
     * 0.
     */
    @JsonIgnore
    private TransportType serverBrokerTransportType;
    
    @JsonIgnore
    private String serverBrokerHost;
    
    @JsonIgnore
    private int serverBrokerPort;
    
    /**
     * The keystore password, certificate alias and key password change only through setters. Each
     * of those setters fires a property event that carries both the old and the new string.
     */
    @JsonIgnore
    private String sslKeystorePassword;
    
    @JsonIgnore
    private String sslCertAlias;
    
    @JsonIgnore
    private String sslKeyPassword;
    
    /**
     * The collection fields are built only in the ten-argument constructor. After the no-argument
     * constructor they stay null: their getters return null and their add and remove methods throw
     * NullPointerException. systemModules is the only collection that also has a setter.
     */
    @JsonIgnore
    private BaseIndexedCollection<Administrator> administrators;
    
    /**
     * Single server-instance references start null under both constructors and are filled only
     * through their setters.
     */
    @JsonIgnore
    private AdministratorServerInstance administratorServerInstance;
    
    @JsonIgnore
    private ClientServerInstance clientServerInstance;
    
    @JsonIgnore
    private AgentServerInstance agentServerInstance;
    
    @JsonIgnore
    private CommunicationManagerServerInstance communicationManagerServerInstance;
    
    @JsonIgnore
    private TokenizedResourceServerInstance voicemailServerInstance;
    
    @JsonIgnore
    private TokenizedResourceServerInstance recordingServerInstance;
    
    @JsonIgnore
    private BaseIndexedCollection<CoreServerInstance> coreServerInstances;

    /**
     * The ten-argument constructor creates a fresh ModuleUpdateState; the no-argument constructor
     * leaves it null.
     */
    @JsonIgnore
    private ModuleUpdateState moduleUpdateState;
    
    @JsonIgnore
    private BaseIndexedCollection<Module> modules;

    @JsonIgnore
    private BaseIndexedCollection<Module> systemModules;
    
    @JsonIgnore
    private BaseIndexedCollection<Repository> repositories;
    
    @JsonIgnore
    private BaseIndexedCollection<RemoteAgent> remoteAgents;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Keeps the field initializers (ports -1, all flags true) and leaves every collection and
     * moduleUpdateState null. Callers that need the collections must use the other constructor.
     */
    public ConfigurationModel() {
    }

    /**
     * Copies all ten arguments, including the broker settings that have no setters. It then
     * creates empty collections for core servers, administrators, modules, system modules,
     * repositories and remote agents, plus a new ModuleUpdateState. The assignments go straight to
     * the fields and fire no events.
     */
    public ConfigurationModel(final int serverWebPort, final int serverWebSSLPort, final TransportType serverBrokerTransportType,
    		final String serverBrokerHost, final int serverBrokerPort, final boolean serverEnabled,
    		final boolean administrationInterfaceEnabled, final boolean clientInterfaceEnabled, 
    		final boolean communicationManagerEnabled, final boolean agentEnabled) {
    	
    	this.serverWebPort = serverWebPort;
    	this.serverWebSSLPort = serverWebSSLPort;
    	this.serverBrokerTransportType = serverBrokerTransportType;
    	this.serverBrokerHost = serverBrokerHost;
    	this.serverBrokerPort = serverBrokerPort;
    	this.serverEnabled = serverEnabled;
    	this.administrationInterfaceEnabled = administrationInterfaceEnabled;
    	this.clientInterfaceEnabled = clientInterfaceEnabled;
    	this.communicationManagerEnabled = communicationManagerEnabled;
    	this.agentEnabled = agentEnabled;
    	
    	this.coreServerInstances = new BaseIndexedCollection<CoreServerInstance>(CoreServerInstance.class);
    	this.administrators = new BaseIndexedCollection<Administrator>(Administrator.class);
    	
        this.modules = new BaseIndexedCollection<Module>(Module.class);
        this.systemModules = new BaseIndexedCollection<Module>(Module.class);
        this.repositories = new BaseIndexedCollection<Repository>(Repository.class);
        this.remoteAgents = new BaseIndexedCollection<RemoteAgent>(RemoteAgent.class);
        this.moduleUpdateState = new ModuleUpdateState();

    }

	public int getServerWebPort() {
		return serverWebPort;
	}
	/**
	 * The old value is read before the assignment so the event can carry both values. The int
	 * overload of firePropertyChange fires only when they differ: -1 to 8080 notifies with old -1
	 * and new 8080, and a second call with 8080 is silent.
	 */
	public void setServerWebPort(int serverWebPort) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final int prevWebPort = this.serverWebPort;
		this.serverWebPort = serverWebPort;
		propertyChangeSupport.firePropertyChange("serverWebPort", prevWebPort, serverWebPort);
	}
	public int getServerWebSSLPort() {
		return serverWebSSLPort;
	}
	/**
	 * Same pattern as setServerWebPort, under the property name serverWebSSLPort; listeners match
	 * on that exact string.
	 */
	public void setServerWebSSLPort(int serverWebSSLPort) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final int prevWebSSLPort = this.serverWebSSLPort;
		this.serverWebSSLPort = serverWebSSLPort;
		propertyChangeSupport.firePropertyChange("serverWebSSLPort", prevWebSSLPort, serverWebSSLPort);
	}
    

	/**
	 * Read-only: the value comes from the ten-argument constructor and is null after the
	 * no-argument one.
	 */
	public TransportType getServerBrokerTransportType() {
		return serverBrokerTransportType;
	}

	public String getServerBrokerHost() {
		return serverBrokerHost;
	}

	public int getServerBrokerPort() {
		return serverBrokerPort;
	}

	public boolean isServerEnabled() {
		return serverEnabled;
	}

	/**
	 * Uses the boolean overload of firePropertyChange. Flipping true to false fires an event with
	 * old true and new false; writing the current value again fires nothing.
	 */
	public void setServerEnabled(boolean serverEnabled) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final boolean prevServerEnabled = this.serverEnabled;
		this.serverEnabled = serverEnabled;
		propertyChangeSupport.firePropertyChange("serverEnabled", prevServerEnabled, serverEnabled);
	}

	public boolean isAdministrationInterfaceEnabled() {
		return administrationInterfaceEnabled;
	}

	public void setAdministrationInterfaceEnabled(
			boolean administrationInterfaceEnabled) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final boolean prevAdministrationInterfaceEnabled = this.administrationInterfaceEnabled;
		this.administrationInterfaceEnabled = administrationInterfaceEnabled;
		propertyChangeSupport.firePropertyChange("administrationInterfaceEnabled", prevAdministrationInterfaceEnabled, administrationInterfaceEnabled);
	}

	public boolean isClientInterfaceEnabled() {
		return clientInterfaceEnabled;
	}

	public void setClientInterfaceEnabled(boolean clientInterfaceEnabled) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final boolean prevClientInterfaceEnabled = this.clientInterfaceEnabled;
		this.clientInterfaceEnabled = clientInterfaceEnabled;
		propertyChangeSupport.firePropertyChange("clientInterfaceEnabled", prevClientInterfaceEnabled, clientInterfaceEnabled);
	}

	public boolean isCommunicationManagerEnabled() {
		return communicationManagerEnabled;
	}

	public void setCommunicationManagerEnabled(boolean communicationManagerEnabled) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final boolean prevCommunicationManagerEnabled = this.communicationManagerEnabled;
		this.communicationManagerEnabled = communicationManagerEnabled;
		propertyChangeSupport.firePropertyChange("communicationManagerEnabled", prevCommunicationManagerEnabled, communicationManagerEnabled);
	}

	public boolean isAgentEnabled() {
		return agentEnabled;
	}

	public void setAgentEnabled(boolean agentEnabled) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final boolean prevAgentEnabled = this.agentEnabled;
		this.agentEnabled = agentEnabled;
		propertyChangeSupport.firePropertyChange("agentEnabled", prevAgentEnabled, agentEnabled);
	}

	public String getSslKeystoreFileName() {
		return sslKeystoreFileName;
	}

	/**
	 * String values go through the Object overload, which skips the event only when old and new
	 * are equal and non-null. Setting the same name twice therefore fires once, but null to null
	 * fires on every call.
	 */
	public void setSslKeystoreFileName(String sslKeystoreFileName) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final String prevSslKeystoreFileName = this.sslKeystoreFileName;
		this.sslKeystoreFileName = sslKeystoreFileName;
		propertyChangeSupport.firePropertyChange("sslKeystoreFileName", prevSslKeystoreFileName, sslKeystoreFileName);
	}

	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	/**
	 * Like the other SSL setters, puts both the previous and the new password into the event, so
	 * every registered property listener receives both strings.
	 */
	public void setSslKeystorePassword(String sslKeystorePassword) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final String prevSslKeystorePassword = this.sslKeystorePassword;
		this.sslKeystorePassword = sslKeystorePassword;
		propertyChangeSupport.firePropertyChange("sslKeystorePassword", prevSslKeystorePassword, sslKeystorePassword);
	}

	public String getSslCertAlias() {
		return sslCertAlias;
	}

	public void setSslCertAlias(String sslCertAlias) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final String prevSslCertAlias = this.sslCertAlias;
		this.sslCertAlias = sslCertAlias;
		propertyChangeSupport.firePropertyChange("sslCertAlias", prevSslCertAlias, sslCertAlias);
	}

	public String getSslKeyPassword() {
		return sslKeyPassword;
	}

	public void setSslKeyPassword(String sslKeyPassword) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final String prevSslKeyPassword = this.sslKeyPassword;
		this.sslKeyPassword = sslKeyPassword;
		propertyChangeSupport.firePropertyChange("sslKeyPassword", prevSslKeyPassword, sslKeyPassword);
	}
    
	/**
	 * Replaces the whole collection and fires one property event, systemModules, carrying the old
	 * and new collection objects. Unlike addSystemModule and removeSystemModule, it fires no
	 * per-item collection events for the modules inside. It is the only way to give systemModules
	 * a value after the no-argument constructor.
	 */
	public void setSystemModules(final BaseIndexedCollection<Module> systemModules) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
		final BaseIndexedCollection<Module> prevSystemModules = this.systemModules;
		this.systemModules = systemModules;
		propertyChangeSupport.firePropertyChange("systemModules", prevSystemModules, systemModules);
	}
	
	public AdministratorServerInstance getAdministratorServerInstance() {
		return administratorServerInstance;
	}

	/**
	 * The Object overload compares old and new with equals, so replacing the instance with an
	 * equal one fires no event.
	 */
	public void setAdministratorServerInstance(
			AdministratorServerInstance administratorServerInstance) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
    	final AdministratorServerInstance prevAdministratorServerInstance = this.administratorServerInstance;
		this.administratorServerInstance = administratorServerInstance;
    	propertyChangeSupport.firePropertyChange("administratorServerInstance", prevAdministratorServerInstance, administratorServerInstance);
	}

	public ClientServerInstance getClientServerInstance() {
		return clientServerInstance;
	}

	/**
	 * Unlike most server-instance setters, this one only assigns and fires no property event, so
	 * listeners do not learn of the change.
	 */
	public void setClientServerInstance(ClientServerInstance clientServerInstance) {
		this.clientServerInstance = clientServerInstance;
	}

	public AgentServerInstance getAgentServerInstance() {
		return agentServerInstance;
	}

	/**
	 * Assigns without firing a property event, the same as setClientServerInstance.
	 */
	public void setAgentServerInstance(AgentServerInstance agentServerInstance) {
		this.agentServerInstance = agentServerInstance;
	}

	public CommunicationManagerServerInstance getCommunicationManagerServerInstance() {
		return communicationManagerServerInstance;
	}

	public void setCommunicationManagerServerInstance(
			CommunicationManagerServerInstance communicationManagerServerInstance) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
    	final CommunicationManagerServerInstance prevCommunicationManagerServerInstance = this.communicationManagerServerInstance;
		this.communicationManagerServerInstance = communicationManagerServerInstance;
    	propertyChangeSupport.firePropertyChange("communicationManagerServerInstance", prevCommunicationManagerServerInstance, communicationManagerServerInstance);
	}
	
	public TokenizedResourceServerInstance getVoicemailServerInstance() {
		return voicemailServerInstance;
	}

	/**
	 * Voicemail and recording share the type TokenizedResourceServerInstance. Listeners tell them
	 * apart only by the event names voicemailServerInstance and recordingServerInstance.
	 */
	public void setVoicemailServerInstance(
			TokenizedResourceServerInstance voicemailServerInstance) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
    	final TokenizedResourceServerInstance prevVoicemailServerInstance = this.voicemailServerInstance;
		this.voicemailServerInstance = voicemailServerInstance;
    	propertyChangeSupport.firePropertyChange("voicemailServerInstance", prevVoicemailServerInstance, voicemailServerInstance);
	}

	public TokenizedResourceServerInstance getRecordingServerInstance() {
		return recordingServerInstance;
	}

	public void setRecordingServerInstance(
			TokenizedResourceServerInstance recordingServerInstance) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
    	final TokenizedResourceServerInstance prevRecordingServerInstance = this.recordingServerInstance;
		this.recordingServerInstance = recordingServerInstance;
    	propertyChangeSupport.firePropertyChange("recordingServerInstance", prevRecordingServerInstance, recordingServerInstance);
	}
	
	public ModuleUpdateState getModuleUpdateState() {
		return moduleUpdateState;
	}

	/**
	 * Replaces the whole state object, including the instance the ten-argument constructor
	 * created. Listeners receive the old and new objects.
	 */
	public void setModuleUpdateState(ModuleUpdateState moduleUpdateState) {
		final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
    	final ModuleUpdateState prevModuleUpdateState = this.moduleUpdateState;
		this.moduleUpdateState = moduleUpdateState;
    	propertyChangeSupport.firePropertyChange("moduleUpdateState", prevModuleUpdateState, moduleUpdateState);
	}

	/**
	 * Returns the field itself, typed as the IndexedCollection interface rather than copied, so
	 * callers see later adds and removes. Returns null after the no-argument constructor.
	 */
	public IndexedCollection<Administrator> getAdministrators() {
		return administrators;
	}

	/**
	 * Adds first, then fires an ADD collection event under the singular name administrator, so a
	 * listener that reads the collection already finds the new entry. This method makes no
	 * duplicate check.
	 */
	public void addAdministrator(final Administrator administrator) {
		this.administrators.add(administrator);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "administrator", administrator);
	}
	
	/**
	 * Looks the administrator up in the id index before removing it; when the id is absent nothing
	 * changes and no event fires. The event carries the value returned by remove, not the
	 * argument. A null argument throws NullPointerException at getId().
	 */
	public void removeAdministrator(final Administrator administrator) {
		if (this.administrators.containsIndex("id", administrator.getId())) {
			final Administrator removedAdministrator = this.administrators.remove(administrator);
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "administrator", removedAdministrator);
		}
	}

	/**
	 * The event name is the singular coreServerInstance, which listeners must match exactly.
	 */
	public void addCoreServerInstance(final CoreServerInstance coreServerInstance) {
		this.coreServerInstances.add(coreServerInstance);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "coreServerInstance", coreServerInstance);
	}
	
	/**
	 * Same guard as removeAdministrator: an id not found in the index means no removal and no
	 * REMOVE event.
	 */
	public void removeCoreServerInstance(final CoreServerInstance coreServerInstance) {
		if (this.coreServerInstances.containsIndex("id", coreServerInstance.getId())) {
			final CoreServerInstance removedCoreServerInstance = this.coreServerInstances.remove(coreServerInstance);
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "coreServerInstance", removedCoreServerInstance);
		}
	}

	/**
	 * Returns the live collection, not a copy.
	 */
	public IndexedCollection<CoreServerInstance> getCoreServerInstances() {
		return coreServerInstances;
	}

	public IndexedCollection<Module> getModules() {
		return modules;
	}

	/**
	 * Fires under the name module, the same Module type that addSystemModule uses under a
	 * different event name.
	 */
	public void addModule(final Module module) {
		this.modules.add(module);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "module", module);
	}

	/**
	 * Checks the id index before removing, so removing a module twice fires REMOVE only once.
	 */
	public void removeModule(final Module module) {
		if (this.modules.containsIndex("id", module.getId())) {
			final Module removedModule = this.modules.remove(module);
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "module", removedModule);
		}
	}

	public IndexedCollection<Module> getSystemModules() {
		return systemModules;
	}
	
	/**
	 * Uses the event name systemModule, distinct from module, so listeners can tell which of the
	 * two Module collections changed.
	 */
	public void addSystemModule(final Module systemModule) {
		this.systemModules.add(systemModule);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "systemModule", systemModule);
	}

	/**
	 * Works on systemModules only; a module held in modules but not in systemModules is left alone
	 * and no event fires.
	 */
	public void removeSystemModule(final Module systemModule) {
		if (this.systemModules.containsIndex("id", systemModule.getId())) {
			final Module removedSystemModule = this.systemModules.remove(systemModule);
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "systemModule", removedSystemModule);
		}		
	}
	
	public IndexedCollection<Repository> getRepositories() {
		return repositories;
	}

	/**
	 * Adds and then fires ADD under the name repository, in that order, like the other add
	 * methods.
	 */
	public void addRepository(final Repository repository) {
		this.repositories.add(repository);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "repository", repository);
	}

	/**
	 * The id lookup guards the removal; an unknown id is a silent no-op.
	 */
	public void removeRepository(final Repository repository) {
		if (this.repositories.containsIndex("id", repository.getId())) {
			final Repository removedRepository = this.repositories.remove(repository);
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "repository", removedRepository);
		}
	}

	public IndexedCollection<RemoteAgent> getRemoteAgents() {
		return remoteAgents;
	}

	/**
	 * Fires ADD under the name remoteAgent after the agent is in the collection.
	 */
	public void addRemoteAgent(final RemoteAgent remoteAgent) {
		this.remoteAgents.add(remoteAgent);
		getCollectionChangeSupport().fireCollectionChange(Type.ADD, "remoteAgent", remoteAgent);
	}

	/**
	 * The REMOVE event carries what remove returned, which is held in the local removeRemoteAgent.
	 */
	public void removeRemoteAgent(final RemoteAgent remoteAgent) {
		if (this.remoteAgents.containsIndex("id", remoteAgent.getId())) {
			final RemoteAgent removeRemoteAgent = this.remoteAgents.remove(remoteAgent);
			getCollectionChangeSupport().fireCollectionChange(Type.REMOVE, "remoteAgent", removeRemoteAgent);
		}
	}

}
