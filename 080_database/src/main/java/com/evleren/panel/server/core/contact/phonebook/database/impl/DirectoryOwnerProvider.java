/*
 * Declares one lookup returning the set of directory owner ids as strings.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import java.util.Set;

public interface DirectoryOwnerProvider {
    Set<String> findAllOwners();
}
