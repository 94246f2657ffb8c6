/*
 * Exposes call segments under several kinds of parent: the whole PBX model for a server instance,
 * a queue's or conference room's segments, the segments of all of an extension's devices, or one
 * relation of a parent call segment chosen by the path name. The source may be a collection or a
 * single segment, and each branch below handles one of these shapes. A segment is exposed only if
 * it is API-enabled or tied to a full user. Lists drop any other segment, and single segments that
 * fail the test get 403.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;

import java.util.HashSet;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveCallSegmentProvider extends PBXModelProvider {

	@SuppressWarnings("unchecked")
	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		Object callSegments = getCallSegmentsFromParent();
		if (callSegments == null)
			return null;
		if (resourceIdentifier == null) {
			if (callSegments instanceof IndexedCollection<?>) {
				IndexedCollection<CallSegment> castCallSegments = (IndexedCollection<CallSegment>) callSegments;
				BaseIndexedCollection<CallSegment> filterdCallSegments = new BaseIndexedCollection<CallSegment>(
						CallSegment.class);
				for (CallSegment callSegment : castCallSegments) {
					// The double negation keeps a segment when it is API-enabled or related to a
					// full user. Only segments with neither property are dropped.
					if (!(!callSegment.isApiEnabled() && !PbxUtilities.relatedToFullUser(callSegment)))
							filterdCallSegments.add(callSegment);
				}
				return filterdCallSegments.values();
			}
			// Any source that is not an IndexedCollection is treated as a single CallSegment. It
			// is checked, registered as a sub-resource property and returned.
			CallSegment callSegment = (CallSegment) callSegments;
			if (callSegment != null && !callSegment.isApiEnabled()
					&& !PbxUtilities.relatedToFullUser(callSegment)) {
				throw new WebApplicationException(
						"The call segment is not related to a full user",
						Response.Status.FORBIDDEN);
			}
			addSubResourceProperty("com.evleren.panel.pbx.callSegment",
					callSegment);
			return callSegment;
		}
		// An identifier against a single-segment source has nothing to look up, so it yields null.
		if (!(callSegments instanceof IndexedCollection<?>))
			return null;
		if (searchByIdentifier){
			// return null here because we don't allow searching by name
			return null;
		}
		// Lookups go only by "id". A missing segment returns null, and a found one is registered
		// before the access check below can reject it with 403.
		CallSegment callSegment = ((IndexedCollection<CallSegment>) callSegments)
				.get("id", resourceIdentifier);
		if (callSegment != null)
			addSubResourceProperty("com.evleren.panel.pbx.callSegment",
					callSegment);
		if (callSegment != null && !callSegment.isApiEnabled()
				&& !PbxUtilities.relatedToFullUser(callSegment)) {
			throw new WebApplicationException(
					"The call segment is not related to a full user",
					Response.Status.FORBIDDEN);
		}
		return callSegment;
	}

	private Object getCallSegmentsFromParent() {
		if (getParentInstance() instanceof CoreServerInstance)
			return getPBXModel().getCallSegments();
		if (getParentInstance() instanceof Queue)
			return ((Queue) getParentInstance()).getCallSegments();
		if (getParentInstance() instanceof Extension) {
			// Builds a new collection from every device of the extension. Each device's segment
			// values are first copied into a HashSet, so duplicates within one device's values
			// collapse by equals and hashCode before addAll.
			BaseIndexedCollection<CallSegment> callSegments = new BaseIndexedCollection<CallSegment>(
					CallSegment.class);
			for (Device device : ((Extension) getParentInstance()).getDevices())
				callSegments.addAll(new HashSet<CallSegment>(device
						.getCallSegments().values()));
			return callSegments;
		}
		if (getParentInstance() instanceof ConferenceRoom)
			return ((ConferenceRoom) getParentInstance()).getCallSegments();
		if (getParentInstance() instanceof CallSegment) {
			CallSegment callSegment = (CallSegment) getParentInstance();
			// For a CallSegment parent, the request path name picks which relation to follow. A
			// name that matches none of the four falls through to null.
			if (getPathName().equals("linkedCallSegment"))
				return callSegment.getLinkedCallSegment();
			if (getPathName().equals("dialingToCallSegments"))
				return callSegment.getDialingToCallSegments();
			if (getPathName().equals("dialingFromCallSegment"))
				return callSegment.getDialingFromCallSegment();
			if (getPathName().equals("extendedCallSegment"))
				return callSegment.getExtendedCallSegment();
		}
		return null;
	}

}
