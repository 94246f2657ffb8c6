/*
 * Builds the owner set from every user that UserService.getAll returns, taking each user's
 * configuration id. Duplicate ids collapse because the result is a set.
 */
package com.evleren.panel.server.core.contact.phonebook.database.impl;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.server.core.model.service.UserService;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class MTLDirectoryOwnerProvider implements DirectoryOwnerProvider {
    private final UserService userService;

    public MTLDirectoryOwnerProvider(UserService userService) {
        this.userService = userService;
    }

    @Override
    public Set<String> findAllOwners() {
        // Loads all users in one call, with no filtering.
        Collection<User> allUsers = userService.getAll();
        return allUsers.stream()
                .map(User::getConfigurationId)
                .collect(Collectors.toSet());
    }
}
