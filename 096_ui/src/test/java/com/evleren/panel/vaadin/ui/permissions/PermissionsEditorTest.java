/*
 * Checks that the editor's client RPC maps identifier strings back to the state's
 * ClientPermissionType objects and passes them to its two overridable hooks. Both hooks are
 * overridden to log their arguments into one shared list, so the assertions read the hook calls in
 * order.
 */
package com.evleren.panel.vaadin.ui.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorState.ClientPermissionGroup;
import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorState.ClientPermissionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PermissionsEditorTest {

	/**
	 * Each policyUpdated call adds one entry, the type; each setAllTo call adds two, the types as
	 * a list and then the policy.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	private final PermissionsEditor editor = new PermissionsEditor() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void policyUpdated(ClientPermissionType type) {
			calls.add(type);
		}

		@Override
		protected void setAllTo(Set<ClientPermissionType> types, String policy) {
			calls.add(new ArrayList<ClientPermissionType>(types));
			calls.add(policy);
		}
	};

	@Test
	public void clientEditsComeBackAsTheStateTypes() {
		ClientPermissionType call = type("callHangup");
		ClientPermissionType record = type("callRecord");
		ClientPermissionGroup group = new ClientPermissionGroup();
		group.types.add(call);
		editor.addGroup(group);
		// This type is added after addGroup, yet the test expects the RPC to find it.
		group.types.add(record);

		editor.rpc.policyUpdated("callRecord", "deny", Arrays.asList("100"));
		// Identifiers that no group holds add no entry, both here and in setAllTo, so the list
		// ends with three entries.
		editor.rpc.policyUpdated("unknown", "deny", null);
		editor.rpc.setAllTo(Arrays.asList("callHangup", "unknown", "callRecord"), "allow");

		assertSame(record, calls.get(0));
		assertEquals("deny", record.policy);
		assertEquals(Collections.singletonList("100"), record.exceptions);
		assertEquals(Arrays.asList(call, record), calls.get(1));
		assertEquals("allow", calls.get(2));
		assertEquals(3, calls.size());
	}

	private static ClientPermissionType type(String identifier) {
		ClientPermissionType type = new ClientPermissionType();
		type.identifier = identifier;
		type.policy = "inherit";
		return type;
	}
}
