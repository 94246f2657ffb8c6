/*
 * Base for voicemail settings requests on one extension, which keep only the extension's id taken
 * from the Extension passed in.
 */
package com.evleren.panel.lib.pbx.request.settings;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Extension;

public class VoicemailSettingsRequest extends Request {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * extension id
	 */
	private String extensionId;
	
	public VoicemailSettingsRequest() {
		super();
	}

	public VoicemailSettingsRequest(Extension extension) {
		// Copies the id now, so a later change to the Extension's id is not seen and a null
		// extension throws a NullPointerException.
		this.extensionId = extension.getId();
	}

	public String getExtensionId() {
		return extensionId;
	}

	public void setExtension(Extension extension) {
		this.extensionId = extension.getId();
	}
	
}
