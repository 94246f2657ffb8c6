/*
 * Holds the settings for one phone extension: its number, display name and peer, agent settings,
 * originating and redirecting context and timeout overrides, voicemail box, and a linked user.
 * Each setter stores the new value and then fires a property change carrying the old and new
 * values, so listeners registered on the superclass's change support can track every edit. Fields
 * marked Indexed can be looked up by an IndexedCollection that holds these objects. As a
 * PermissionTarget it exposes its id and a readable name, so permission code can refer to an
 * extension without knowing its other fields.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.admin.model.PermissibleConfiguration;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON properties that match no field here are skipped on read instead of failing, so input
 * carrying extra keys still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskExtensionConfiguration extends PermissibleConfiguration implements PermissionTarget {

	private static final long serialVersionUID = -8665336516449773403L;

	/**
	 * extension and peer pass true to Indexed while displayName and the voicemail fields use the
	 * bare annotation; IndexedCollection decides what that flag changes.
	 */
	@IndexedCollection.Indexed(true)
	private String extension;

	@IndexedCollection.Indexed
	private String displayName;

	private boolean autoAnswer;
	
	@IndexedCollection.Indexed(true)
	private String peer;

	private String altOriginationMethod;

	private String agentName;
	private String agentLocation;
	private String agentInterface;
	/**
	 * Starts at -1 rather than int's default 0, so a new object reports -1 until setAgentPenalty
	 * is called, while agentPaused starts false.
	 */
	private int agentPenalty = -1;
	private boolean agentPaused = false;
	
	private String originatingContextOverride;
	private String redirectingContextOverride;
	
	/**
	 * Stays at int's default 0 until set; no constructor assigns it.
	 */
	private int originateTimeoutOverride;
	
	@IndexedCollection.Indexed
	private String voiceMailContext;
	@IndexedCollection.Indexed
	private String voiceMailBox;

	/**
	 * Excluded from JSON, so an object read from JSON has no user until setUser links one.
	 */
	@JsonIgnore
	private UserConfiguration user;
	
	/**
	 * No-argument form used when building the object from JSON; every field keeps its default
	 * until a setter runs.
	 */
	public AsteriskExtensionConfiguration() {
		super();
	}

	/**
	 * Sets only the id, extension and display name; peer, agent and voicemail fields stay null or
	 * default and are filled through setters, each of which fires its own change event.
	 */
	public AsteriskExtensionConfiguration(final String id, final String extension, final String displayName) {
		super(id);
		this.extension = extension;
		this.displayName = displayName;
	}

	public String getVoiceMailContext() {
		return voiceMailContext;
	}

	public void setVoiceMailContext(String voiceMailContext) {
		// Old value is captured before assignment so the event can report both; a listener that
		// reads the getter during the event already sees the new value.
		String oldValue = this.voiceMailContext;
		this.voiceMailContext = voiceMailContext;
		getPropertyChangeSupport().firePropertyChange("voiceMailContext", oldValue, voiceMailContext);
	}

	public String getVoiceMailBox() {
		return voiceMailBox;
	}

	public void setVoiceMailBox(String voiceMailBox) {
		String oldValue = this.voiceMailBox;
		this.voiceMailBox = voiceMailBox;
		getPropertyChangeSupport().firePropertyChange("voiceMailBox", oldValue, voiceMailBox);
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		String oldValue = this.extension;
		this.extension = extension;
		getPropertyChangeSupport().firePropertyChange("extension", oldValue, extension);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String displayName) {
		String oldValue = this.displayName;
		this.displayName = displayName;
		getPropertyChangeSupport().firePropertyChange("displayName", oldValue, displayName);
	}

	public boolean isAutoAnswer() {
		return autoAnswer;
	}

	public void setAutoAnswer(boolean autoAnswer) {
		// Primitive fields follow the same capture, assign, fire order as the String fields.
		boolean oldValue = this.autoAnswer;
		this.autoAnswer = autoAnswer;
		getPropertyChangeSupport().firePropertyChange("autoAnswer", oldValue, autoAnswer);
	}

	public String getPeer() {
		return this.peer;
	}

	public void setPeer(final String peer) {
		String oldValue = this.peer;
		this.peer = peer;
		getPropertyChangeSupport().firePropertyChange("peer", oldValue, peer);
	}

	public String getAltOriginationMethod() {
		return altOriginationMethod;
	}

	public void setAltOriginationMethod(String altOriginationMethod) {
		String oldValue = this.altOriginationMethod;
		this.altOriginationMethod = altOriginationMethod;
		getPropertyChangeSupport().firePropertyChange("altOriginationMethod", oldValue, altOriginationMethod);
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		String oldValue = this.agentName;
		this.agentName = agentName;
		getPropertyChangeSupport().firePropertyChange("agentName", oldValue, agentName);
	}

	public String getAgentLocation() {
		return agentLocation;
	}

	public void setAgentLocation(String agentLocation) {
		String oldValue = this.agentLocation;
		this.agentLocation = agentLocation;
		getPropertyChangeSupport().firePropertyChange("agentLocation", oldValue, agentLocation);
	}

	public String getAgentInterface() {
		return agentInterface;
	}

	public void setAgentInterface(String agentInterface) {
		String oldValue = this.agentInterface;
		this.agentInterface = agentInterface;
		getPropertyChangeSupport().firePropertyChange("agentInterface", oldValue, agentInterface);
	}

	public int getAgentPenalty() {
		return agentPenalty;
	}

	public void setAgentPenalty(int agentPenalty) {
		// A change from the initial -1 to, for example, 5 fires "agentPenalty" with old value -1
		// and new value 5.
		int oldValue = this.agentPenalty;
		this.agentPenalty = agentPenalty;
		getPropertyChangeSupport().firePropertyChange("agentPenalty", oldValue, agentPenalty);
	}

	public String getOriginatingContextOverride() {
		return originatingContextOverride;
	}
	
	public void setOriginatingContextOverride(String originatingContextOverride) {
		String oldValue = this.originatingContextOverride;
		this.originatingContextOverride = originatingContextOverride;
		getPropertyChangeSupport().firePropertyChange("originatingContextOverride", oldValue, originatingContextOverride);
	}

	public String getRedirectingContextOverride() {
		return redirectingContextOverride;
	}
	
	public void setRedirectingContextOverride(String redirectingContextOverride) {
		String oldValue = this.redirectingContextOverride;
		this.redirectingContextOverride = redirectingContextOverride;
		getPropertyChangeSupport().firePropertyChange(
				"redirectingContextOverride", oldValue, redirectingContextOverride);
	}

	public boolean isAgentPaused() {
		return agentPaused;
	}

	public void setAgentPaused(boolean agentPaused) {
		boolean oldValue = this.agentPaused;
		this.agentPaused = agentPaused;
		getPropertyChangeSupport().firePropertyChange("agentPaused", oldValue, agentPaused);
	}

	public int getOriginateTimeoutOverride() {
		return originateTimeoutOverride;
	}

	public void setOriginateTimeoutOverride(int originateTimeoutOverride) {
		int oldValue = this.originateTimeoutOverride;
		this.originateTimeoutOverride = originateTimeoutOverride;
		getPropertyChangeSupport().firePropertyChange(
				"originateTimeoutOverride", oldValue, originateTimeoutOverride);
	}

	public UserConfiguration getUser() {
		return this.user;
	}

	public void setUser(UserConfiguration user) {
		// The change still fires even though the user field is never serialized, so listeners
		// learn of relinks made after loading.
		UserConfiguration oldValue = this.user;
		this.user = user;
		getPropertyChangeSupport().firePropertyChange("user", oldValue, user);
	}

	@Override
	public String toString() {
		// Shows only the extension, for example "AsteriskExtensionConfiguration[ext=100]"; two
		// objects with the same extension print alike.
		return "AsteriskExtensionConfiguration[ext=" + getExtension() + "]";
	}

	@Override
	public String getPermissionId() {
		// Reuses the object id from the superclass, so the permission id follows the id and not
		// the extension number.
		return getId();
	}

	@Override
	public String getPermissionDisplayName() {
		// Display name and extension joined as "Reception <100>"; string concatenation turns a
		// null display name into "null <100>".
		return getDisplayName() + " <" + getExtension() + ">";
	}
}
