package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.admin.model.UserConfiguration;

/**
 * A user's contact together with the id of the user configuration it belongs to, as the REST API
 * reads and writes it.
 */
public class UserContactWrapper extends Contact {

    private static final long serialVersionUID = 1L;

    private String userConfigurationId;

    public UserContactWrapper() {
        super();
    }

    /**
     * Takes the names and the member entries of the contact; the entries are shared, not copied.
     */
    public UserContactWrapper(UserConfiguration userConfiguration, Contact contact) {
        super();
        this.userConfigurationId = userConfiguration.getId();
        setFirstName(contact.getFirstName());
        setLastName(contact.getLastName());
        for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            addPhoneNumber(phoneNumber);
        }
        for (EmailAddress emailAddress : contact.getEmailAddresses()) {
            addEmailAddress(emailAddress);
        }
        for (Address address : contact.getAddresses()) {
            addAddress(address);
        }
        for (IMAccount imAccount : contact.getImAccounts()) {
            addImAccount(imAccount);
        }
        for (Note note : contact.getNotes()) {
            addNote(note);
        }
    }

    public String getUserConfigurationId() {
        return userConfigurationId;
    }

    public void setUserConfigurationId(String userConfigurationId) {
        this.userConfigurationId = userConfigurationId;
    }
}
