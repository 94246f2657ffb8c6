package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.util.Utilities;

import java.beans.PropertyChangeSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Asterisk PBX server configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskPbxServerConfiguration extends ModelObject {

    /**
     * Supported CDR databases
     */
    public static enum CDRDatabaseType {
        /**
         * MySQL is the only constant, and createCDRConnectionString has a case only for it. A new
         * constant without a matching case there makes that method return null.
         */
        MySQL
    }

    /**
     * Display name for this PBX server
     */
    @IndexedCollection.Indexed(true)
    private String displayName;

    /**
     * Asterisk PBX server host
     */
    private String host;

    /**
     * Asterisk AMI port
     */
    private int port;

    /**
     * Asterisk AMI username
     */
    private String username;

    /**
     * Asterisk AMI password
     */
    private String password;

    /**
     * MD5 hash string of host+port+username+password as internal ID
     */
    @IndexedCollection.Indexed
    @JsonIgnore
    private String hashId;

    /**
     * Is this pbx enabled; disabled ones should be ignored
     */
    @IndexedCollection.Indexed
    private boolean enabled;

    /**
     * Stores is proxy enabled for this pbx
     */
    @JsonIgnore
    private boolean proxyEnabled;

    /**
     * CDR database type
     */
    private final CDRDatabaseType cdrDatabaseType = CDRDatabaseType.MySQL;

    /**
     * CDR database Name
     */
    private String cdrName;

    /**
     * CDR database host
     */
    private String cdrHost;

    /**
     * CDR database port
     */
    private int cdrPort;

    /**
     * CDR database username
     */
    private String cdrUsername;

    /**
     * CDR database password
     */
    private String cdrPassword;

    /**
     * Identifier of the recording agent assigned to this pbx
     */
    @IndexedCollection.Indexed
    private String recordingAgentIdentifier;

    /**
     * Runtime object reference to reference instance inside server
     */
    @JsonIgnore
    private transient CoreServerInstance coreServerInstance;

    private static final long serialVersionUID = 1L;

    /**
     * Public empty-arg constructor for Jackson
     */
    public AsteriskPbxServerConfiguration() {
    }

    /**
     * Full-arg constructor
     * 
     * @param id
     * @param displayName
     * @param host
     * @param port
     * @param username
     * @param password
     */
    public AsteriskPbxServerConfiguration(String id, String displayName, String host, int port, String username, String password) {
	super(id);
	this.displayName = displayName;
	this.host = host;
	this.port = port;
	this.username = username;
	this.password = password;

	// The hash is computed only after all four connection fields are assigned, because
	// updateHashId reads them all. It goes through setHashId, so a "hashId" property change fires
	// from the constructor. The empty constructor does not call it, and hashId is never read from
	// JSON, so it stays null until a connection setter runs or updateHashId is called.
	updateHashId();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     *
     * @param displayName
     */
    public void setDisplayName( final String displayName) {
        // displayName is not part of the hash, so unlike the connection setters this one leaves
        // hashId unchanged.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldDisplayName = this.displayName;
        this.displayName = displayName;
        propertyChangeSupport.firePropertyChange("displayName", oldDisplayName, displayName);
    }

    /**
     * Connection-arg constructor
     * 
     * @param host
     * @param port
     * @param username
     * @param password
     */
    public AsteriskPbxServerConfiguration(String host, int port, String username, String password) {
	// No id is passed to the superclass here, and displayName stays null. Only the connection
	// fields and the hash are set.
	this.host = host;
	this.port = port;
	this.username = username;
	this.password = password;

	updateHashId();
    }

    /**
     * @return the host
     */
    public String getHost() {
	return host;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost( final String host) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldHost = this.host;
        this.host = host;
        propertyChangeSupport.firePropertyChange("host", oldHost, host);

        // The "host" event fires before the hash is recomputed, so a listener on "host" still sees
        // the old hashId; the "hashId" event follows. The port, username and password setters use
        // the same order.
        updateHashId();
    }

    /**
     * @return the port
     */
    public int getPort() {
	return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort( final int port) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final int oldPort = this.port;
        this.port = port;
        propertyChangeSupport.firePropertyChange("port", oldPort, port);

        updateHashId();
    }

    /**
     * @return the username
     */
    public String getUsername() {
	return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername( final String username) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldUsername = this.username;
        this.username = username;
        propertyChangeSupport.firePropertyChange("username", oldUsername, username);

        updateHashId();
    }

    /**
     * @return the password
     */
    public String getPassword() {
	return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword( final String password) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldPassword = this.password;
        this.password = password;
        propertyChangeSupport.firePropertyChange("password", oldPassword, password);

        updateHashId();
    }

    /**
     * @return the hashId
     */
    public String getHashId() {
	return hashId;
    }

    /**
     * @param hashId
     *            the hashId to set
     */
    public void setHashId( final String hashId) {
        // Any value set here is overwritten by the next call to setHost, setPort, setUsername,
        // setPassword or updateHashId.
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldHashId = this.hashId;
        this.hashId = hashId;
        propertyChangeSupport.firePropertyChange("hashId", oldHashId, hashId);
    }

    @JsonIgnore
    public CoreServerInstance getCoreServerInstance() {
	return this.coreServerInstance;
    }

    public void setCoreServerInstance( final CoreServerInstance coreServerInstance) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final CoreServerInstance oldCoreServerInstance = this.coreServerInstance;
        this.coreServerInstance = coreServerInstance;
        propertyChangeSupport.firePropertyChange("coreServerInstance", oldCoreServerInstance, coreServerInstance);
    }

    /**
     * @return Is this pbx enabled
     */
    public boolean isEnabled() {
	return this.enabled;
    }

    /**
     * @param enabled
     *            Is this pbx enabled
     */
    public void setEnabled( final boolean enabled) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        propertyChangeSupport.firePropertyChange("enabled", oldEnabled, enabled);
    }

    /**
     * Update the derived hash ID. MUST be called after property change
     */
    public void updateHashId() {
	// The four values are joined with no separator, and a null String is appended as "null". For
	// example, host "pbx", port 5038, username "admin" and password "pw" hash the string
	// "pbx5038adminpw".
	setHashId(Utilities.md5HashString(new StringBuilder().append(host).append(port).append(username).append(password).toString()));
    }

    /**
     * @return the proxyEnabled
     */
    public boolean isProxyEnabled() {
	return proxyEnabled;
    }

    /**
     * @param proxyEnabled
     *            the proxyEnabled to set
     */
    public void setProxyEnabled( final boolean proxyEnabled) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final boolean oldProxyEnabled = this.proxyEnabled;
        this.proxyEnabled = proxyEnabled;
        propertyChangeSupport.firePropertyChange("proxyEnabled", oldProxyEnabled, proxyEnabled);
    }

    /**
     * @return the cDRName
     */
    public String getCdrName() {
	return cdrName;
    }

    /**
     * @param cDRName
     *            the cDRName to set
     */
    public void setCdrName( final String cDRName) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldCdrName = this.cdrName;
        this.cdrName = cDRName;
        propertyChangeSupport.firePropertyChange("cdrName", oldCdrName, cDRName);
    }

    /**
     * @return the cDRHost
     */
    public String getCdrHost() {
	return cdrHost;
    }

    /**
     * @param cDRHost
     *            the cDRHost to set
     */
    public void setCdrHost( final String cDRHost) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldCdrHost = this.cdrHost;
        this.cdrHost = cDRHost;
        propertyChangeSupport.firePropertyChange("cdrHost", oldCdrHost, cDRHost);
    }

    /**
     * @return the cDRPort
     */
    public int getCdrPort() {
	return cdrPort;
    }

    /**
     * @param cDRPort
     *            the cDRPort to set
     */
    public void setCdrPort( final int cDRPort) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final int oldCdrPort = this.cdrPort;
        this.cdrPort = cDRPort;
        propertyChangeSupport.firePropertyChange("cdrPort", oldCdrPort, cDRPort);
    }

    /**
     * @return the cDRUsername
     */
    public String getCdrUsername() {
	return cdrUsername;
    }

    /**
     * @param cDRUsername
     *            the cDRUsername to set
     */
    public void setCdrUsername( final String cDRUsername) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldCdrUsername = this.cdrUsername;
        this.cdrUsername = cDRUsername;
        propertyChangeSupport.firePropertyChange("cdrUsername", oldCdrUsername, cDRUsername);
    }

    /**
     * @return the cDRPassword
     */
    public String getCdrPassword() {
	return cdrPassword;
    }

    /**
     * @param cDRPassword
     *            the cDRPassword to set
     */
    public void setCdrPassword( final String cDRPassword) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldCdrPassword = this.cdrPassword;
        this.cdrPassword = cDRPassword;
        propertyChangeSupport.firePropertyChange("cdrPassword", oldCdrPassword, cDRPassword);
    }

    /**
     * @return the recordingAgentIdentifier
     */
    public String getRecordingAgentIdentifier() {
	return recordingAgentIdentifier;
    }

    /**
     * @param recordingAgentIdentifier
     *            the recordingAgentIdentifier to set
     */
    public void setRecordingAgentIdentifier( final String recordingAgentIdentifier) {
        final PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        final String oldRecordingAgentIdentifier = this.recordingAgentIdentifier;
        this.recordingAgentIdentifier = recordingAgentIdentifier;
        propertyChangeSupport.firePropertyChange("recordingAgentIdentifier", oldRecordingAgentIdentifier, recordingAgentIdentifier);
    }

    /**
     * Creates a CDR database connection string, based on the database type
     *
     * @return the generated connection string
     */
    public String createCDRConnectionString() {
        String connectionString = null;

        // connectionString stays null when the type has no case below.
        switch (this.cdrDatabaseType) {
            case MySQL:
                connectionString = createMySQLConnectionString();
                break;
        }

        return connectionString;
    }

    /**
     * @return The MySQL JDBC URL
     */
    private String createMySQLConnectionString() {
        // check normality of connection attributes
        if (getCdrName() == null || getCdrName().isEmpty()
                || getCdrHost() == null || getCdrHost().isEmpty()
                || getCdrPort() == 0
                || getCdrUsername() == null || getCdrUsername().isEmpty()
                || getCdrPassword() == null || getCdrPassword().isEmpty()) {
            // Any missing CDR attribute yields null rather than an exception. A port of 0, the int
            // default, counts as missing. Callers must handle the null.
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("jdbc:mysql://");
        sb.append(getCdrHost());
        sb.append(":");
        sb.append(getCdrPort());
        sb.append("/");
        sb.append(getCdrName());
        sb.append("?user=");
        sb.append(encodeUrlParameter(getCdrUsername()));
        sb.append("&password=");
        sb.append(encodeUrlParameter(getCdrPassword()));
        sb.append("&autoReconnect=true");

        return sb.toString();
    }

    /**
     * @return the value encoded for use as a URL query parameter value
     */
    public static String encodeUrlParameter(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
