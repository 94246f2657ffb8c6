/*
 * Tests how BasePermissionService answers can(subject, key, target) and notifies listeners, using
 * the permission definitions stored in a CoreServerModel. setUp gives each test a fresh model with
 * permissions on, users ann and bob, the groups sales and all-users, and ann in sales. define adds
 * definitions, and the service sees them at once through the shared model.
 */
package com.evleren.panel.lib.core.service.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.LivePermissionDefinition;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class BasePermissionServiceTest {

    private CoreServerModel model;
    private BasePermissionService service;
    private User ann;
    private User bob;
    private UserGroup sales;
    private UserGroup allUsers;

    @Before
    public void setUp() {
        model = new CoreServerModel();
        model.setPermissionsEnabled(true);
        ann = user("ann");
        bob = user("bob");
        sales = new UserGroup("sales", "Sales");
        allUsers = new UserGroup(UserGroup.allUserGroupConfigId, UserGroup.allUserGroupName);
        model.addUser(ann);
        model.addUser(bob);
        model.addUserGroup(sales);
        model.addUserGroup(allUsers);
        // ann is linked from both sides here. Later tests link carl only through the group, and
        // link bob and ann to all-users only through their own lists.
        ann.addUserGroup(sales);
        sales.addUser(ann);
        service = new BasePermissionService();
        service.setCoreModel(model);
    }

    private static User user(String configurationId) {
        User user = new User();
        // Both ids get the same text, so define can name the user by it.
        user.setConfigurationId(configurationId);
        user.setUserName(configurationId);
        return user;
    }

    private void define(String subjectId, String key, boolean allowed, String... exceptions) {
        // The exception ids become a set, and passing none gives an empty set.
        Set<String> set = new HashSet<String>();
        Collections.addAll(set, exceptions);
        model.addPermission(new LivePermissionDefinition(subjectId, key, allowed, set));
    }

    @Test
    public void everythingIsAllowedUntilEnabledAndDefinedForTheKey() {
        define("ann", "chat", false);
        assertFalse(service.can(ann, "chat", bob));
        // A key with no definition, such as callHangup, stays allowed.
        assertTrue(service.can(ann, "callHangup", bob));
        model.setPermissionsEnabled(false);
        assertTrue(service.can(ann, "chat", bob));
    }

    @Test
    public void userDefinitionOverridesItsGroups() {
        define("sales", "chat", true);
        define("ann", "chat", false);
        assertFalse(service.can(ann, "chat", bob));
    }

    @Test
    public void exceptionReversesTheDefinitionForThatTargetOnly() {
        // The exception bob flips the denial for target bob only.
        define("ann", "chat", false, "bob");
        assertTrue(service.can(ann, "chat", bob));
        assertFalse(service.can(ann, "chat", ann));
    }

    @Test
    public void exceptionOfAGroupCoversItsMembers() {
        define("ann", "chat", true, "sales");
        User carl = user("carl");
        // carl joins sales only through the group and is not in the model, yet the group exception
        // turns the allow into a deny for him.
        sales.addUser(carl);
        assertFalse(service.can(ann, "chat", carl));
        assertTrue(service.can(ann, "chat", bob));
    }

    @Test
    public void listenersGetTheRecomputedResultWhenADefinitionArrives() {
        final List<Boolean> results = new ArrayList<Boolean>();
        service.addPermissionListener(ann, "chat", new PermissionService.PermissionListener() {
            @Override
            public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target) {
                results.add(allowed);
            }
        }, bob);
        // Only the sales denial changes ann's result for target bob, so the listener fires once.
        // bob's definition, with bob as subject, fires nothing.
        define("sales", "chat", false);
        define("bob", "chat", true);
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void allUsersDefinitionDecidesOnlyWhenNoGroupAllows() {
        define(UserGroup.allUserGroupConfigId, "chat", false);
        bob.addUserGroup(allUsers);
        assertFalse(service.can(bob, "chat", ann));

        // Once sales allows, ann is allowed even though all-users, which she also joins, denies.
        define("sales", "chat", true);
        ann.addUserGroup(allUsers);
        assertTrue(service.can(ann, "chat", bob));
    }
}
