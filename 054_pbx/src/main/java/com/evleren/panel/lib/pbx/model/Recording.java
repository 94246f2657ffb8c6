/*
 * A plain Serializable record of one call recording: agent, source and destination extensions,
 * caller id, timing, tag, tenant and the file locations of the audio. Unlike the model classes
 * around it, it fires no change events, and its setters assign directly. Equality rests on pKey
 * alone. The caller id is stored as separate name and number strings, which getCallerId and
 * setCallerId convert to and from a CallerId.
 */
package com.evleren.panel.lib.pbx.model;

import java.io.Serializable;

public class Recording implements Serializable {

    /**
     * The only field equals compares, so two recordings with equal pKey strings are equal whatever
     * their other fields hold.
     */
    private String pKey;
    private int hashCode;
    private String agentIdentifier;

    private String srcExtension;
    private String dstExtension;
    /**
     * Both caller id parts start as empty strings rather than null, so on a new recording
     * getCallerId builds a CallerId from two empty strings.
     */
    private String callerIdName = "";
    private String callerIdNumber = "";
    /**
     * timeStamp starts at 0 and length at -1 until their setters run.
     */
    private long timeStamp = 0;
    private long length = -1;

    private String tag;
    private String tenantId;

    private String baseFileName;
    private String fileName;
    private String directory;
    private String tokenFilePath;
    private String foreignKey;

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain Recording,
        // even when the pKey is the same.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Recording other = (Recording) obj;
        // Two null pKeys count as equal, while a null on one side only does not.
        if (pKey == null) {
            if (other.pKey != null)
                return false;
        } else if (!pKey.equals(other.pKey))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Builds a new CallerId through getCallerId on each call and leaves out tag, tenant, token
        // file path and foreign key.
        return "Recording [pKey=" + pKey + ", agentIdentifier="
                + agentIdentifier + ", srcExtension=" + srcExtension
                + ", dstExtension=" + dstExtension + ", " + getCallerId() + ", "
                + "timestamp="
                + timeStamp + ", length=" + length + ", baseFileName=" + baseFileName
                +", fileName=" + fileName + ", directory=" + directory + "]";
    }

    public String getpKey() {
        return pKey;
    }

    public void setpKey(String pKey) {
        this.pKey = pKey;
    }

    public String getAgentIdentifier() {
        return agentIdentifier;
    }

    public void setAgentIdentifier(String agentIdentifier) {
        this.agentIdentifier = agentIdentifier;
    }

    public String getSrcExtension() {
        return srcExtension;
    }

    public void setSrcExtension(String srcExtension) {
        this.srcExtension = srcExtension;
    }

    public String getDstExtension() {
        return dstExtension;
    }

    public void setDstExtension(String dstExtension) {
        this.dstExtension = dstExtension;
    }

    public String getCallerIdName() {
        return callerIdName;
    }

    public void setCallerIdName(String callerIdName) {
        this.callerIdName = callerIdName;
    }

    public String getCallerIdNumber() {
        return callerIdNumber;
    }

    public void setCallerIdNumber(String callerIdNumber) {
        this.callerIdNumber = callerIdNumber;
    }

    public CallerId getCallerId() {
        return new CallerId(callerIdName, callerIdNumber);
    }

    /**
     * Copies the name and number out of the given CallerId and keeps no reference to it; a null
     * argument throws NullPointerException.
     */
    public void setCallerId(CallerId callerId) {
        callerIdName = callerId.getName();
        callerIdNumber = callerId.getNumber();
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getBaseFileName() {
        return baseFileName;
    }

    public void setBaseFileName(String baseFileName) {
        this.baseFileName = baseFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getTokenFilePath() {
        return tokenFilePath;
    }

    public void setTokenFilePath(String tokenFilePath) {
        this.tokenFilePath = tokenFilePath;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 4763165889067646408L;

    public long getTimeStamp() {
        return timeStamp;
    }
    public long getLength() {
        return length;
    }


}
