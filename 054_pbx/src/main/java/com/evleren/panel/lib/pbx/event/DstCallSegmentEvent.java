/*
 * Adds a destination call segment's details to a call segment event; the parent constructor
 * handles the source segment. The constructor copies the destination's id, caller id name and
 * number, DID, extension and first user into the inherited properties map under keys prefixed with
 * "dst". Each getter and setter reads or writes one of those keys, so values can be overwritten
 * after construction. DialBeginEvent and DialEndEvent differ only in the type string they pass.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Iterator;

public abstract class DstCallSegmentEvent extends CallSegmentEvent {
	private static final long serialVersionUID = 3014927723925708063L;

	/**
	 * The destination segment and its caller id must be non-null, or a NullPointerException is
	 * thrown. A missing device or extension only leaves the extension and user keys null.
	 */
	public DstCallSegmentEvent(String type, String coreServerId, CallSegment srcCallSegment,
			CallSegment dstCallSegment) {
		super(type, coreServerId, srcCallSegment);
		properties.put("dstCallSegmentId", dstCallSegment.getId());
		properties.put("dstCallerIdName", dstCallSegment.getCallerId().getName());
		properties.put("dstCallerIdNumber", dstCallSegment.getCallerId().getNumber());
		properties.put("dstDid", dstCallSegment.getDid());
		Extension dstExtension = dstCallSegment.getDevice() != null ? dstCallSegment.getDevice().getExtension() : null;
		properties.put("dstExtensionId", (dstExtension != null ? dstExtension.getId() : null));
		properties.put("dstExtensionNumber", (dstExtension != null ? dstExtension.getExtensionNumber() : null));
		// Only the first user the extension's user collection yields is recorded. An extension
		// with no users gives null dstUserId and dstUsername, and getUsers must not return null.
		Iterator<User> dstExtUsers = dstExtension != null ? dstExtension.getUsers().iterator() : null;
		User user = (dstExtUsers != null && dstExtUsers.hasNext() ? dstExtUsers.next() : null);
		properties.put("dstUserId", (user != null ? user.getId() : null));
		properties.put("dstUsername", (user != null ? user.getUserName() : null));
	}

	public String getDstCallSegmentId() {
		return (String) properties.get("dstCallSegmentId");
	}

	public void setDstCallSegmentId(String dstCallSegmentId) {
		properties.put("dstCallSegmentId", dstCallSegmentId);
	}

	public String getDstCallerIdName() {
		return (String) properties.get("dstCallerIdName");
	}

	public void setDstCallerIdName(String dstCallerIdName) {
		properties.put("dstCallerIdName", dstCallerIdName);
	}

	public String getDstCallerIdNumber() {
		return (String) properties.get("dstCallerIdNumber");
	}

	public void setDstCallerIdNumber(String dstCallerIdNumber) {
		properties.put("dstCallerIdNumber", dstCallerIdNumber);
	}

	public String getDstExtensionId() {
		return (String) properties.get("dstExtensionId");
	}

	public void setDstExtensionId(String dstExtensionId) {
		properties.put("dstExtensionId", dstExtensionId);
	}

	public String getDstExtensionNumber() {
		return (String) properties.get("dstExtensionNumber");
	}

	public void setDstExtensionNumber(String dstExtensionNumber) {
		properties.put("dstExtensionNumber", dstExtensionNumber);
	}

	public String getDstUserId() {
		return (String) properties.get("dstUserId");
	}

	public void setDstUserId(String dstUserId) {
		properties.put("dstUserId", dstUserId);
	}

	public String getDstUsername() {
		return (String) properties.get("dstUsername");
	}

	public void setDstUsername(String dstUsername) {
		properties.put("dstUsername", dstUsername);
	}
}
