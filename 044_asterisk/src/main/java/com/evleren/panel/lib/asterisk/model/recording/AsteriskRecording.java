/*
 * Holds the details of one call recording (agent, tenant, both extensions, caller ID, time,
 * length, CDR id, tag and file locations) as a plain Serializable bean. Unlike the voicemail and
 * model classes beside it, it extends nothing and its setters only assign, so no change ever
 * raises an event. Only agentIdentifier is given at construction; every other field keeps its
 * default until its setter runs.
 */
package com.evleren.panel.lib.asterisk.model.recording;

import java.io.Serializable;

public class AsteriskRecording implements Serializable {

	/**
	 * An explicit version stops Java serialization from deriving one from the class shape, so a
	 * compatible field change does not by itself break reading older streams.
	 */
	private static final long serialVersionUID = 1L;

	private String agentIdentifier;
	private String tenantId;
	private String srcExtension;
	private String dstExtension;
	private String callerIdName;
	private String callerIdNumber;
	/**
	 * A primitive starting at 0, so a reader cannot tell a never-set time from one really set to
	 * 0.
	 */
	private long timestamp = 0;
	/**
	 * Starts at -1 instead of 0 so a length that was never set differs from one set to 0;
	 * setLength accepts any value, -1 included.
	 */
	private long length = -1;
	private String cdrUniqueId;
	private String tag;
	private String fileName;
	private String baseFilename;
	private String directory;
	private String tokenFilePath;

	/**
	 * Only the agent is required; the strings stay null, timestamp 0 and length -1 until their
	 * setters are called.
	 */
	public AsteriskRecording(String agentIdentifier) {
		super();
		this.agentIdentifier = agentIdentifier;
	}

	/**
	 * @return the agentIdentifier
	 */
	public String getAgentIdentifier() {
		return agentIdentifier;
	}

	/**
	 * @return the tenantId
	 */
	public String getTenantId() {
		return tenantId;
	}
	
	/**
	 * @param tenantId
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * @param agentIdentifier
	 *            the agentIdentifier to set
	 */
	public void setAgentIdentifier(String agentIdentifier) {
		this.agentIdentifier = agentIdentifier;
	}

	/**
	 * @return the srcExtension
	 */
	public String getSrcExtension() {
		return srcExtension;
	}

	/**
	 * @param srcExtension
	 *            the srcExtension to set
	 */
	public void setSrcExtension(String srcExtension) {
		this.srcExtension = srcExtension;
	}

	/**
	 * @return the dstExtension
	 */
	public String getDstExtension() {
		return dstExtension;
	}

	/**
	 * @param dstExtension
	 */
	public void setDstExtension(String dstExtension) {
		this.dstExtension = dstExtension;
	}

	/**
	 * @return callerIdName
	 */
	public String getCallerIdName() {
		return callerIdName;
	}

	/**
	 * @param callerIdName
	 */
	public void setCallerIdName(String callerIdName) {
		this.callerIdName = callerIdName;
	}

	/**
	 * @return callerIdNumber
	 */
	public String getCallerIdNumber() {
		return callerIdNumber;
	}

	/**
	 * @param callerIdNumber
	 */
	public void setCallerIdNumber(String callerIdNumber) {
		this.callerIdNumber = callerIdNumber;
	}

	/**
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return length
	 */
	public long getLength() {
		return length;
	}

	/**
	 * @param length
	 */
	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * @return cdrUniqueId
	 */
	public String getCdrUniqueId() {
		return cdrUniqueId;
	}

	/**
	 * @param cdrUniqueId
	 */
	public void setCdrUniqueId(String cdrUniqueId) {
		this.cdrUniqueId = cdrUniqueId;
	}

	/**
	 * @return tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @param tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return baseFilename
	 */
	public String getBaseFilename() {
		return baseFilename;
	}

	/**
	 * @param baseFilename
	 */
	public void setBaseFilename(String baseFilename) {
		this.baseFilename = baseFilename;
	}

	/**
	 * @return directory
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @param directory
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @return tokenFilePath
	 */
	public String getTokenFilePath() {
		return tokenFilePath;
	}

	/**
	 * @param tokenFilePath
	 */
	public void setTokenFilePath(String tokenFilePath) {
		this.tokenFilePath = tokenFilePath;
	}

	/**
	 * Prints every field except baseFilename and directory, with tenantId last; a null field
	 * prints as the text null.
	 */
	@Override
	public String toString() {
		return "AsteriskRecording [agentIdentifier=" + agentIdentifier
				+ ", srcExtension=" + srcExtension + ", dstExtension="
				+ dstExtension + ", callerIdName=" + callerIdName
				+ ", callerIdNumber=" + callerIdNumber + ", timestamp="
				+ timestamp + ", length=" + length + ", cdrUniqueId="
				+ cdrUniqueId + ", tag=" + tag + ", fileName=" + fileName
				+ ", tokenFilePath=" + tokenFilePath + ", tenantId=" + tenantId + "]";
	}

}
