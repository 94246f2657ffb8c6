package com.evleren.panel.lib.admin.model;

import java.util.UUID;

/**
 * Each setter stores one config ini parameter under a fixed key. Nothing is checked here, so ports
 * and credentials are kept as given.
 */
public class AgentServerInstance extends OSGIBridgeServerInstance {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor. Should not be used directly but only through serialization frameworks.
	 */
	public AgentServerInstance(){}
	
	/**
	 * Constructor.
	 * @param configPath Absolute config path.
	 * @param logPath Absolute log path.
	 */
	public AgentServerInstance(String configPath, String logPath){
		// The id is random for each construction. The default constructor leaves it for the
		// serializer to set.
		super(UUID.randomUUID().toString(),
				"agent", configPath, logPath);
	}

	/**
	 * Sets the Agent's web port.
	 * @param webPort Agent's web port.
	 */
	public void setWebPort(int webPort) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.webPort", webPort));
	}

	/**
	 * Sets the Agent's SSL web port.
	 * @param sslWebPort Agent's SSL web port.
	 */
	public void setSSLWebPort(int sslWebPort) {
		// This key is separate from the plain web port, so setting one does not change the other.
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.sslWebPort", sslWebPort));
		
	}
	
	/**
	 * Enables or disables Agent's SSL requirement for voicemail file download.
	 */
	public void setVoicemailSSLEnabled(boolean voicemailSSLEnabled) {
		// Voicemail and recording each have their own SSL and realm-auth keys. Changing one leaves
		// the other as it was.
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.voicemailSSLEnabled", voicemailSSLEnabled));
		
	}

	/**
	 * Enables or disables Agent's SSL requirement for recording file download.
	 */
	public void setRecordingSSLEnabled(boolean recordingSSLEnabled) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.recordingSSLEnabled", recordingSSLEnabled));
	}

	/**
	 * Enables or disables Agent's realm authentication for voicemail file download.
	 */
	public void setVoicemailRealmAuthEnabled(boolean voicemailRealmAuthEnabled) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.voicemailRealmAuthEnabled", voicemailRealmAuthEnabled));
	}

	/**
	 * Enables or disables Agent's realm authentication for recording file download.
	 */
	public void setRecordingRealmAuthEnabled(boolean recordingRealmAuthEnabled) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.recordingRealmAuthEnabled", recordingRealmAuthEnabled));
	}

	/**
	 * Sets the voicemail realm authentication username.
	 */
	public void setVoicemailRealmAuthUsername(
			String voicemailRealmAuthUsername) {
		// Username and password are separate parameters, each set on its own.
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.voicemailRealmAuthUsername", voicemailRealmAuthUsername));
	}

	/**
	 * Sets the voicemail realm authentication password.
	 */
	public void setVoicemailRealmAuthPassword(
			String voicemailRealmAuthPassword) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.voicemailRealmAuthPassword", voicemailRealmAuthPassword));
	}

	/**
	 * Sets the recording realm authentication username.
	 */
	public void setRecordingRealmAuthUsername(
			String recordingRealmAuthUsername) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.recordingRealmAuthUsername", recordingRealmAuthUsername));
	}

	/**
	 * Sets the recording realm authentication password.
	 */
	public void setRecordingRealmAuthPassword(
			String recordingRealmAuthPassword) {
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.agent.recordingRealmAuthPassword", recordingRealmAuthPassword));
	}
}
