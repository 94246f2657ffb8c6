/*
 * Declares the phonebook administration operations: counting or deleting zombie directories,
 * assigning them to a user given by UUID, and reading or changing the contact propagation
 * strategy.
 */
package com.evleren.panel.admin.phonebook;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.lib.contact.ContactConstants;

public interface PhoneBookAdminService extends AdministrationModule {

    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.admin_module.core_server.model.phonebook";

    void deleteZombieDirs();

    int countZombieDirs();

    void assignZombieDirs(String newUserUUID);

    void setPropagationStrategy(ContactConstants.PropagationStrategy configuredDirectory);

    ContactConstants.PropagationStrategy getPropagationStrategy();

}
