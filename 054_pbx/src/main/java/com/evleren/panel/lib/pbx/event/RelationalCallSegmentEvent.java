/*
 * Describes a relation between two call segments on a core server by flattening each segment into
 * the inherited properties map. The constructor handles the segments in turn with identical steps,
 * writing keys ending in 1 for the first and 2 for the second: segment id, caller id name and
 * number, DID, extension id and number, and the first user's id and name. Each getter and setter
 * reads or replaces one key, so the pair can be adjusted after construction. LinkBeginEvent and
 * LinkEndEvent differ only in the type string they pass.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.core.event.CoreServerEvent;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Iterator;

public class RelationalCallSegmentEvent extends CoreServerEvent {
	private static final long serialVersionUID = -6744367548295312548L;

	/**
	 * Both segments and their caller ids must be non-null, or a NullPointerException is thrown. A
	 * segment without a device, or a device without an extension, only leaves that side's
	 * extension and user keys null.
	 */
	public RelationalCallSegmentEvent(String type, String coreServerId, CallSegment callSegment1,
			CallSegment callSegment2) {
		super(type, coreServerId);
		properties.put("callSegmentId1", callSegment1.getId());
		properties.put("callerIdName1", callSegment1.getCallerId().getName());
		properties.put("callerIdNumber1", callSegment1.getCallerId().getNumber());
		properties.put("did1", callSegment1.getDid());
		// The device and extension lookups are null-guarded, unlike the caller id, so a segment
		// not tied to an extension still produces an event.
		Extension extension1 = callSegment1.getDevice() != null ? callSegment1.getDevice().getExtension() : null;
		properties.put("extensionId1", (extension1 != null ? extension1.getId() : null));
		properties.put("extensionNumber1", (extension1 != null ? extension1.getExtensionNumber() : null));
		// Only the first user from the extension's iterator is recorded. For example, an extension
		// whose users iterate as a then b yields userId1 from a, and an empty collection yields
		// null.
		Iterator<User> user1It = extension1 != null ? extension1.getUsers().iterator() : null;
		User user1 = (user1It != null && user1It.hasNext() ? user1It.next() : null);
		properties.put("userId1", (user1 != null ? user1.getId() : null));
		properties.put("username1", (user1 != null ? user1.getUserName() : null));
		// The second segment repeats the same steps, so each key here mirrors its counterpart
		// ending in 1.
		properties.put("callSegmentId2", callSegment2.getId());
		properties.put("callerIdName2", callSegment2.getCallerId().getName());
		properties.put("callerIdNumber2", callSegment2.getCallerId().getNumber());
		properties.put("did2", callSegment2.getDid());
		Extension extension2 = callSegment2.getDevice() != null ? callSegment2.getDevice().getExtension() : null;
		properties.put("extensionId2", (extension2 != null ? extension2.getId() : null));
		properties.put("extensionNumber2", (extension2 != null ? extension2.getExtensionNumber() : null));
		Iterator<User> user2It = extension2 != null ? extension2.getUsers().iterator() : null;
		User user2 = (user2It != null && user2It.hasNext() ? user2It.next() : null);
		properties.put("userId2", (user2 != null ? user2.getId() : null));
		properties.put("username2", (user2 != null ? user2.getUserName() : null));
	}

	public String getCallSegmentId1() {
		return (String) properties.get("callSegmentId1");
	}

	public void setCallSegmentId1(String callSegmentId1) {
		properties.put("callSegmentId1", callSegmentId1);
	}

	public String getCallerIdName1() {
		return (String) properties.get("callerIdName1");
	}

	public void setCallerIdName1(String callerIdName1) {
		properties.put("callerIdName1", callerIdName1);
	}

	public String getCallerIdNumber1() {
		return (String) properties.get("callerIdNumber1");
	}

	public void setCallerIdNumber1(String callerIdNumber1) {
		properties.put("callerIdNumber1", callerIdNumber1);
	}

	public String getExtensionId1() {
		return (String) properties.get("extensionId1");
	}

	/**
	 * Writes "extensionId1", the key read by getExtensionId1.
	 */
	public void setExtension1(String extensionId1) {
		properties.put("extensionId1", extensionId1);
	}

	public String getExtensionNumber1() {
		return (String) properties.get("extensionNumber1");
	}

	public void setExtensionNumber1(String extensionNumber1) {
		properties.put("extensionNumber1", extensionNumber1);
	}

	public String getUserId1() {
		return (String) properties.get("userId1");
	}

	public void setUserId1(String userId1) {
		properties.put("userId1", userId1);
	}

	public String getUsername1() {
		return (String) properties.get("username1");
	}

	public void setUsername1(String username1) {
		properties.put("username1", username1);
	}

	/**
	 * The accessors for the second segment match those for the first, key for key.
	 */
	public String getCallSegmentId2() {
		return (String) properties.get("callSegmentId2");
	}

	public void setCallSegmentId2(String callSegmentId2) {
		properties.put("callSegmentId2", callSegmentId2);
	}

	public String getCallerIdName2() {
		return (String) properties.get("callerIdName2");
	}

	public void setCallerIdName2(String callerIdName2) {
		properties.put("callerIdName2", callerIdName2);
	}

	public String getCallerIdNumber2() {
		return (String) properties.get("callerIdNumber2");
	}

	public void setCallerIdNumber2(String callerIdNumber2) {
		properties.put("callerIdNumber2", callerIdNumber2);
	}

	public String getExtensionId2() {
		return (String) properties.get("extensionId2");
	}

	/**
	 * Writes "extensionId2", the key read by getExtensionId2.
	 */
	public void setExtension2(String extensionId2) {
		properties.put("extensionId2", extensionId2);
	}

	public String getExtensionNumber2() {
		return (String) properties.get("extensionNumber2");
	}

	public void setExtensionNumber2(String extensionNumber2) {
		properties.put("extensionNumber2", extensionNumber2);
	}

	public String getUserId2() {
		return (String) properties.get("userId2");
	}

	public void setUserId2(String userId2) {
		properties.put("userId2", userId2);
	}

	public String getUsername2() {
		return (String) properties.get("username2");
	}

	public void setUsername2(String username2) {
		properties.put("username2", username2);
	}
}
