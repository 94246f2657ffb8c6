package com.evleren.panel.vaadin.ui.permissions;

import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorServerRpc;
import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorState;
import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorState.ClientPermissionGroup;
import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorState.ClientPermissionType;
import com.vaadin.ui.AbstractComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Editor of the permissions of one subject: groups of permission types, each with a policy and
 * exceptions to it. Subclasses fill the state with addGroup and take the user's edits in
 * policyUpdated and setAllTo. An edited type is written into the state before policyUpdated is
 * called, so the state keeps what the client shows.
 */
public abstract class PermissionsEditor extends AbstractComponent {
	private static final long serialVersionUID = 1L;

	final PermissionsEditorServerRpc rpc = new PermissionsEditorServerRpc() {
		private static final long serialVersionUID = 1L;

		@Override
		public void policyUpdated(String identifier, String policy, List<String> exceptions) {
			ClientPermissionType type = findType(identifier);
			if (type != null) {
				type.policy = policy;
				type.exceptions = exceptions != null ? new ArrayList<String>(exceptions) : new ArrayList<String>();
				PermissionsEditor.this.policyUpdated(type);
			}
		}

		@Override
		public void setAllTo(List<String> identifiers, String policy) {
			Set<ClientPermissionType> types = new LinkedHashSet<ClientPermissionType>();
			for (String identifier : identifiers) {
				ClientPermissionType type = findType(identifier);
				if (type != null) {
					types.add(type);
				}
			}
			PermissionsEditor.this.setAllTo(types, policy);
		}
	};

	public PermissionsEditor() {
		registerRpc(rpc);
	}

	@Override
	protected PermissionsEditorState getState() {
		return (PermissionsEditorState) super.getState();
	}

	@Override
	protected PermissionsEditorState getState(boolean markAsDirty) {
		return (PermissionsEditorState) super.getState(markAsDirty);
	}

	/**
	 * The user changed the policy or the exceptions of the type.
	 */
	protected abstract void policyUpdated(ClientPermissionType type);

	/**
	 * The user asked to set all the types to the policy.
	 */
	protected abstract void setAllTo(Set<ClientPermissionType> types, String policy);

	public void addGroup(ClientPermissionGroup group) {
		getState().groups.add(group);
	}

	public void setSubjectId(String subjectId) {
		getState().subjectId = subjectId;
	}

	public void setInheritAllowed(boolean inheritAllowed) {
		getState().inheritAllowed = inheritAllowed;
	}

	public void setTitleHeaderText(String text) {
		getState().titleHeaderText = text;
	}

	public void setPolicyHeaderText(String text) {
		getState().policyHeaderText = text;
	}

	public void setExceptionsHeaderText(String text) {
		getState().exceptionsHeaderText = text;
	}

	public void setPolicyInheritText(String text) {
		getState().policyInheritText = text;
	}

	public void setPolicyAllowText(String text) {
		getState().policyAllowText = text;
	}

	public void setPolicyDenyText(String text) {
		getState().policyDenyText = text;
	}

	public void setPolicyOwnedText(String text) {
		getState().policyOwnedText = text;
	}

	public void setExceptText(String text) {
		getState().exceptText = text;
	}

	public void setSelectText(String text) {
		getState().selectText = text;
	}

	public void setSelectAllText(String text) {
		getState().selectAllText = text;
	}

	public void setSelectNoneText(String text) {
		getState().selectNoneText = text;
	}

	public void setSuggestionsText(String text) {
		getState().suggestionsText = text;
	}

	public void setSetSelectedToText(String text) {
		getState().setSelectedToText = text;
	}

	private ClientPermissionType findType(String identifier) {
		for (ClientPermissionGroup group : getState(false).groups) {
			for (ClientPermissionType type : group.types) {
				if (type.identifier.equals(identifier)) {
					return type;
				}
			}
		}
		return null;
	}
}
