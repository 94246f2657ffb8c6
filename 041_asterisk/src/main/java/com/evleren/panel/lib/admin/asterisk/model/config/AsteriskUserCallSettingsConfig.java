/*
 * Holds one user's call transfer mode, BLIND, ATTENDED or ASK, with BLIND as the default, and
 * fires a property change whenever the mode is set.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsteriskUserCallSettingsConfig extends ModelObject {
	public enum TransferType {
		BLIND, ATTENDED, ASK
	}
	private TransferType transferType = TransferType.BLIND;

	private static final long serialVersionUID = 1L;

	public AsteriskUserCallSettingsConfig() {

	}

	/**
	 * Writes the field directly, so no property change fires during construction.
	 */
	public AsteriskUserCallSettingsConfig(TransferType transferType) {
		this.transferType = transferType;
	}

	public TransferType getTransferType() {
		return transferType;
	}

	/**
	 * Passing the value already held fires no event, because PropertyChangeSupport skips equal
	 * values.
	 */
	public void setTransferType(TransferType transferType) {
		PropertyChangeSupport pcs = this.getPropertyChangeSupport();
		TransferType old = this.transferType;
		this.transferType = transferType;
		pcs.firePropertyChange("transferType", old, transferType);
	}
}
