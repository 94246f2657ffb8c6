/*
 * Tests how PermissionsAdminModuleImpl resolves a permission for users and groups against a small
 * in-memory configuration model. setUp links the module to a root UI whose core session returns
 * the shared model, then seeds the all-users group with "chat" denied. Each test adds groups,
 * users and entries, then reads back allowed, inheritedFrom and the exceptions. The expectations
 * set the order of precedence: the user's own entry, then a group entry, then the all-users group,
 * and a key that no level names counts as allowed.
 */
package com.evleren.panel.admin.permissions.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.permissions.PermissionsAdminModule.PermissionDefinition;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.core.model.UserGroup;

import org.junit.Before;
import org.junit.Test;

/**
 * The permission screen shows, for each user, the value that decides a permission: the user's
 * own entry, else the first group that sets it, else the all-users group.
 */
public class PermissionsAdminModuleImplTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test starts from a fresh
	 * model.
	 */
	private final CoreServerConfigurationModel model = new CoreServerConfigurationModel("7");
	private PermissionsAdminModuleImpl permissions;

	@Before
	public void setUp() {
		// getConfigModel is overridden so that the module reads this test's model and no other.
		final CoreAdministrationSession session = new CoreAdministrationSession() {
			@Override
			public CoreServerConfigurationModel getConfigModel() {
				return model;
			}
		};
		@SuppressWarnings("serial")
		final AdministrationRootUI ui = new AdministrationRootUI() {
			@Override
			public CoreAdministrationSession getCoreSession() {
				return session;
			}
		};
		// The instance initializer assigns rootUI before any test call; the UI set here is the
		// module's only route to the model in these tests.
		permissions = new PermissionsAdminModuleImpl() {
			{
				this.rootUI = ui;
			}
		};
		// The all-users group is registered under its fixed config id with "chat" set to false, so
		// each test starts with that one denial at the lowest level.
		UserGroupConfiguration all = new UserGroupConfiguration(UserGroupConfiguration.allUserGroupConfigId, "All");
		all.addPermission(new PermissionConfig("chat", false));
		model.addUserGroup(all);
	}

	/**
	 * The user id doubles as its display name. The user joins the group first and is then added to
	 * the model, so the model already sees the membership.
	 */
	private UserConfiguration userIn(String userId, UserGroupConfiguration group) {
		UserConfiguration user = new UserConfiguration(userId, userId, "");
		group.addUser(user);
		model.addUser(user);
		return user;
	}

	@Test
	public void groupOwnEntryDecidesOverTheAllUsersGroup() {
		// Sales sets "chat" to true and the user has no entry of its own, so the group's value
		// should override the all-users false, with the group's display name as the source.
		UserGroupConfiguration sales = new UserGroupConfiguration("g1", "Sales");
		sales.addPermission(new PermissionConfig("chat", true));
		model.addUserGroup(sales);
		UserConfiguration user = userIn("u1", sales);

		PermissionDefinition definition = permissions.getDefinition(user, "chat");

		assertTrue(definition.isAllowed());
		assertEquals("Sales", definition.getInheritedFrom());
	}

	@Test
	public void groupWithoutEntryInheritsTheAllUsersValue() {
		UserGroupConfiguration support = new UserGroupConfiguration("g2", "Support");
		model.addUserGroup(support);
		UserConfiguration user = userIn("u2", support);

		// Support sets nothing, so the group falls back to the all-users false, and the source is
		// reported as UserGroup.allUserGroupName.
		PermissionDefinition groupDefinition = permissions.getDefinition(support, "chat");
		assertFalse(groupDefinition.isAllowed());
		assertEquals(UserGroup.allUserGroupName, groupDefinition.getInheritedFrom());

		// For a user the same fallback is reported as "Global". For "dial", which no level names,
		// the report adds the group it passed through.
		PermissionDefinition userDefinition = permissions.getDefinition(user, "chat");
		assertFalse(userDefinition.isAllowed());
		assertEquals("Global", userDefinition.getInheritedFrom());

		// a key the all-users group does not name is allowed
		assertTrue(permissions.getDefinition(user, "dial").isAllowed());
		assertEquals("Global, through Support", permissions.getDefinition(user, "dial").getInheritedFrom());
	}

	@Test
	public void userOwnEntryWinsAndKeepsItsExceptions() {
		UserGroupConfiguration sales = new UserGroupConfiguration("g1", "Sales");
		sales.addPermission(new PermissionConfig("chat", true));
		model.addUserGroup(sales);
		UserConfiguration user = userIn("u3", sales);
		// The user's own entry denies "chat" and names "g1" as an exception. Sales is registered
		// as a target, and the exception is expected back as sales.getPermissionId().
		PermissionConfig own = new PermissionConfig("chat", false);
		own.addException("g1");
		user.addPermission(own);
		permissions.registerPermissionTarget(sales);

		PermissionDefinition definition = permissions.getDefinition(user, "chat");

		assertFalse(definition.isAllowed());
		// A null inheritedFrom means the user defines the value itself.
		assertEquals(null, definition.getInheritedFrom());
		assertEquals(1, definition.getExceptions().size());
		assertEquals(sales.getPermissionId(), definition.getExceptions().get(0));
	}

	@Test
	public void allUsersGroupWhoseIdArrivedAsItsOwnStringAllowsByDefault() {
		// The all-users group is replaced by one whose id is an equal String held in a separate
		// object, so identity no longer matches. It must still count as the all-users group:
		// "dial" is allowed with no source above it.
		model.removeUserGroup(model.getUserGroups().get("id", UserGroupConfiguration.allUserGroupConfigId));
		UserGroupConfiguration all = new UserGroupConfiguration(new String(UserGroupConfiguration.allUserGroupConfigId), "All");
		model.addUserGroup(all);

		PermissionDefinition definition = permissions.getDefinition(all, "dial");

		assertTrue(definition.isAllowed());
		assertEquals(null, definition.getInheritedFrom());
	}

	@Test
	public void unregisteringATargetOfANeverRegisteredClassIsHarmless() {
		// There is no assertion here; the test passes as long as the call throws nothing.
		permissions.unregisterPermissionTarget(new UserGroupConfiguration("g4", "Never registered"));
	}
}
