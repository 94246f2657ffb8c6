/*
 * Reads the Contact stored in a user's configuration parameters under
 * ContactConstants.USER_PARAM_KEY_CONTACT, returning null when the parameter is absent.
 */
package com.evleren.panel.lib.contact;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.contact.model.Contact;

public class ContactUtils {

    public static Contact loadUserContact(UserConfiguration user) {
        UserConfigurationParameter param =
                user.getParameters().get("key", ContactConstants.USER_PARAM_KEY_CONTACT);
        if (param == null) {
            return null;
        }

        // Throws ClassCastException if the stored value is not a Contact.
        return (Contact) param.getValue();
    }
}
