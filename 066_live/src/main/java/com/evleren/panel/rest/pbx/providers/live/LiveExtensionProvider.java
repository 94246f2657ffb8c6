/*
 * Serves extensions from three kinds of parent: every extension in the PBX model for a server
 * instance, the collection stored on a user under a fixed parameter key, or the single extension
 * of an agent. Collection listings keep only extensions bound to a full user. Lookups by extension
 * number or id answer 403 for the others.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LiveExtensionProvider extends PBXModelProvider {

	@SuppressWarnings("unchecked")
	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		Object extensions = getExtensionsFromParent();
		if (extensions == null)
			return null;
		if (resourceIdentifier == null) {
			if (extensions instanceof IndexedCollection<?>) {
				IndexedCollection<Extension> castExtensions = (IndexedCollection<Extension>) extensions;
				BaseIndexedCollection<Extension> filterdExtensions = new BaseIndexedCollection<Extension>(
						Extension.class);
				for (Extension extension : castExtensions) {
					// An extension stays in the listing only if PbxUtilities links it to a full
					// user. The rest are silently left out rather than rejected.
					if (PbxUtilities.relatedToFullUser(extension)) {
						filterdExtensions.add(extension);
					}
				}
				return filterdExtensions.values();
			}
			// A single extension, as returned for an Agent parent, is registered as a sub-resource
			// property and returned without the full-user check.
			addSubResourceProperty("com.evleren.panel.pbx.extension",
					extensions);
			return extensions;
		}
		// Identifiers only apply to a collection; a single-extension source yields null here.
		if (!(extensions instanceof IndexedCollection<?>))
			return null;
		// When searchByIdentifier is true the lookup uses "extensionNumber", the dialable number,
		// rather than the internal "id".
		String property = searchByIdentifier ? "extensionNumber" : "id";
		Extension extension = ((IndexedCollection<Extension>) extensions)
				.get(property, resourceIdentifier);
		if (extension != null)
			addSubResourceProperty("com.evleren.panel.pbx.extension",
					extension);
		if (extension != null && !PbxUtilities.relatedToFullUser(extension)) {
			throw new WebApplicationException(
					"The extension is not bound to a full user", Response.Status.FORBIDDEN);
		}
		return extension;
	}

	private Object getExtensionsFromParent() {
		if (getParentInstance() instanceof CoreServerInstance)
			return getPBXModel().getExtensions();
		if (getParentInstance() instanceof User) {
			return ((User) getParentInstance()).getCollection(
					"com.evleren.panel.pbx.user.param.ext_collection", Extension.class);
		}
		if (getParentInstance() instanceof Agent) {
			return ((Agent) getParentInstance()).getExtension();
		}
		return null;
	}

}
