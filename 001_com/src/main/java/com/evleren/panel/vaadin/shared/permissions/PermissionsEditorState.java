package com.evleren.panel.vaadin.shared.permissions;

import com.vaadin.shared.AbstractComponentState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state of the permissions editor: the permission types of the edited subject, grouped, and
 * the texts the editor shows.
 */
public class PermissionsEditorState extends AbstractComponentState {
	private static final long serialVersionUID = 1L;

	/**
	 * A titled group of permission types.
	 */
	public static class ClientPermissionGroup implements Serializable {
		private static final long serialVersionUID = 1L;

		public String identifier;
		public String title;
		public int sortOrder;
		public List<ClientPermissionType> types = new ArrayList<ClientPermissionType>();
	}

	/**
	 * One permission type: its policy, the inherited policy, and the exceptions to the policy.
	 * The identifier is the permission key.
	 */
	public static class ClientPermissionType implements Serializable {
		private static final long serialVersionUID = 1L;

		public String identifier;
		public int sortOrder;
		public String title;
		public String type;
		public String policy;
		public String inheritedPolicy;
		public boolean allowExceptions;
		public boolean allowEditExceptions;
		public List<String> exceptions = new ArrayList<String>();
		/** Exception value to its display name. */
		public Map<String, String> exceptionOptions = new HashMap<String, String>();
		public boolean checked;
	}

	public List<ClientPermissionGroup> groups = new ArrayList<ClientPermissionGroup>();
	public String subjectId;
	public boolean inheritAllowed;

	public String titleHeaderText;
	public String policyHeaderText;
	public String exceptionsHeaderText;
	public String policyInheritText;
	public String policyAllowText;
	public String policyDenyText;
	public String policyOwnedText;
	public String exceptText;
	public String selectText;
	public String selectAllText;
	public String selectNoneText;
	public String suggestionsText;
	public String setSelectedToText;
}
