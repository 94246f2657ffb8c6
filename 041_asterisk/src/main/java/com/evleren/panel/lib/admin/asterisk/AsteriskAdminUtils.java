/*
 * Looks up one of two extension collections stored on a user's configuration under fixed "key"
 * values: the user's own extensions and the shared-recording extensions. The loadOrCreate variants
 * never return null: if the lookup finds nothing, they build an empty collection bound to the
 * user, register it with addCollection and return it. The plain load variants return the lookup
 * result unchanged, so callers must handle null when nothing has been registered under the key.
 */
package com.evleren.panel.lib.admin.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration.UserConfigurationCollection;

public class AsteriskAdminUtils {
	@SuppressWarnings("unchecked")
	public static UserConfigurationCollection<AsteriskExtensionConfiguration> loadOrCreateUserExtensionCollection(UserConfiguration user) {
		// The cast is unchecked because generic types are erased at runtime. A collection stored
		// under this key with a different element type would not fail here, only later when an
		// element is read as AsteriskExtensionConfiguration.
		UserConfigurationCollection<AsteriskExtensionConfiguration> collection = (UserConfigurationCollection<AsteriskExtensionConfiguration>) user.getCollections()
				.get("key", "com.evleren.panel.asterisk.user.config.param.ext_collection");
		if (collection == null) {
			// The collection is created with the same key string used in the lookup above. If the
			// two strings differ, every call would miss the lookup and build another collection.
			collection = new UserConfigurationCollection<AsteriskExtensionConfiguration>(user, "com.evleren.panel.asterisk.user.config.param.ext_collection",
					AsteriskExtensionConfiguration.class);
			// Registering the new collection on the user is what puts it into
			// user.getCollections(). Without this step, the caller would get a detached collection
			// that the user does not hold.
			user.addCollection(collection);
		}
		return collection;
	}

	@SuppressWarnings("unchecked")
	public static UserConfigurationCollection<AsteriskExtensionConfiguration> loadOrCreateUserSharedRecordingExtensionCollection(UserConfiguration user) {
		UserConfigurationCollection<AsteriskExtensionConfiguration> collection = (UserConfigurationCollection<AsteriskExtensionConfiguration>) user.getCollections()
				.get("key", "com.evleren.panel.asterisk.user.config.param.shared_rec_ext_collection");
		if (collection == null) {
			collection = new UserConfigurationCollection<AsteriskExtensionConfiguration>(user, "com.evleren.panel.asterisk.user.config.param.shared_rec_ext_collection",
					AsteriskExtensionConfiguration.class);
			user.addCollection(collection);
		}
		return collection;
	}

	@SuppressWarnings("unchecked")
	public static UserConfigurationCollection<AsteriskExtensionConfiguration> loadUserExtensionCollection(UserConfiguration user) {
		// Nothing is created here, so this returns null for a user with no extension collection
		// yet.
		return (UserConfigurationCollection<AsteriskExtensionConfiguration>) user.getCollections()
				.get("key", "com.evleren.panel.asterisk.user.config.param.ext_collection");
	}

	@SuppressWarnings("unchecked")
	public static UserConfigurationCollection<AsteriskExtensionConfiguration> loadUserSharedRecordingExtensionCollection(UserConfiguration user) {
		return (UserConfigurationCollection<AsteriskExtensionConfiguration>) user.getCollections()
				.get("key", "com.evleren.panel.asterisk.user.config.param.shared_rec_ext_collection");
	}
}
