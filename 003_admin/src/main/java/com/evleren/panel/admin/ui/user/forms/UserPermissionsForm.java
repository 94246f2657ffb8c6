/*
 * Builds a user-edit form section where an administrator can mark a user as restricted and toggle
 * that user's self-permissions, then sends the permissions to the active core server after a
 * commit. Startup finds or creates the user's "user" permission set. It adds a restriction
 * checkbox whose listener enables or disables the other controls in the layout, then adds one
 * checkbox per self-permission descriptor from the administration session's config model. Checkbox
 * changes edit the permission set in place, and postCommit sends a PermissionEditRequest for the
 * user.
 */
package com.evleren.panel.admin.ui.user.forms;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.user.service.UserFormSection;
import com.evleren.panel.lib.admin.model.PermissionConfigDescriptor;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserPermissionSetConfig;
import com.evleren.panel.lib.admin.model.UserSelfPermissionConfigDescriptor;
import com.evleren.panel.lib.admin.request.permission.PermissionEditReply;
import com.evleren.panel.lib.admin.request.permission.PermissionEditRequest;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.util.Constants;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPermissionsForm extends UserFormSection implements FieldGroup.CommitHandler {
	
	private static final long serialVersionUID = 207129371143495005L;
	private static final Logger logger = LoggerFactory.getLogger(UserPermissionsForm.class);
	private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_user_forms_UserPermissionsForm_titleLabel";

	private CoreAdministrationSession session;
	private UserPermissionSetConfig permissionSet;
	/**
	 * Filled during startup; as a HashSet, the order in which the permission checkboxes are added
	 * is not defined.
	 */
	private final Set<UserSelfPermissionConfigDescriptor> permissionDescriptors = new HashSet<UserSelfPermissionConfigDescriptor>();
	
	public UserPermissionsForm() {}
	
	@Override
	public void startup(ComponentContext context) {
		logger.debug("Starting up.");
		super.startup(context);
		
		/*
		 * We use the permission class "user".
		 */
		permissionSet = user.getUserPermissionSets().get("user", user);
		
		// Creating and registering a set here means the checkbox listeners and preselection below
		// always have a non-null permissionSet to work on.
		if(permissionSet == null) {
			permissionSet = new UserPermissionSetConfig(user);
			user.addUserPermissionSet(permissionSet);
		}
		
		final FormLayout rootLayout = new FormLayout();
		rootLayout.setWidth("100%");
		rootLayout.setHeight(null);

		
		Label title = new Label(rootUI.getLanguage().get(I18N_KEY_TITLE));
		title.addStyleName("h2");
		components.add(title);
		
		final CheckBox restrictedCheckbox = new CheckBox("Restrict this user");
		restrictedCheckbox.setDescription("If checked, you can specify what this user is allowed to do.");
		restrictedCheckbox.setImmediate(true);
		restrictedCheckbox.addValueChangeListener(new Property.ValueChangeListener() {

			private static final long serialVersionUID = 6923967147985613245L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				boolean checked = (boolean) restrictedCheckbox.getValue();
				user.setRestricted(checked);
				
				// Walks the layout at event time, so it reaches any permission checkboxes or error
				// label present when the value changes.
				for(Component c : rootLayout) {
					if(c != restrictedCheckbox) {
						c.setEnabled(checked);
					}
				}
			}
			
		});
		// Called after the listener is registered, so a restricted user fires it here while the
		// layout holds nothing else; that is why each permission checkbox sets its own enabled
		// state below.
		restrictedCheckbox.setValue(user.isRestricted());
		rootLayout.addComponent(restrictedCheckbox);
		rootLayout.setMargin(false);
		components.add(rootLayout);
		
		try {
			// If the session is unavailable, the form keeps only the title, the restriction
			// checkbox and an error label, and no permission checkboxes are built.
			session = (CoreAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.session.CoreAdministrationSession");
		} catch(SessionNotAvailableException e) {
			logger.error("Couldn't load administration session: ", e);
			rootLayout.addComponent(new Label("There was an error loading the permissions..."));
			return;
		}
		
		Set<PermissionConfigDescriptor> descriptorCandidates = session.getConfigModel().getPermissionDescriptors().getAll("subjectClass", UserConfiguration.class);
		for(PermissionConfigDescriptor desc : descriptorCandidates) {
			logger.debug("Checking permission descriptor: {}", desc);
			// Only self-permission descriptors among the UserConfiguration candidates become
			// checkboxes; other descriptor types are skipped.
			if(desc instanceof UserSelfPermissionConfigDescriptor) {
				logger.debug("	Check!");
				permissionDescriptors.add((UserSelfPermissionConfigDescriptor)desc);
			}
		}
		
		for(final UserSelfPermissionConfigDescriptor desc : permissionDescriptors) {
			final CheckBox cb = new CheckBox();
			cb.setCaption(desc.getDisplayName());
			cb.setDescription(desc.getDescription());
			cb.addValueChangeListener(new Property.ValueChangeListener() {
				
				private static final long serialVersionUID = 5413860997264079585L;

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					Boolean checked = cb.getValue();
					if(checked) {
						permissionSet.addPermission(desc.getIdentifier());
					}else{
						permissionSet.removePermission(desc.getIdentifier());
					}
				}
				
			});
			// Preselection runs after the listener is attached, so checking the box also calls
			// addPermission for an identifier the set already lists.
			if(permissionSet.getPermissions().contains(desc.getIdentifier())) {
				cb.setValue(Boolean.TRUE);
			}
			
			// Mirrors the restriction checkbox, because its listener ran before this checkbox
			// existed.
			cb.setEnabled(user.isRestricted());
			rootLayout.addComponent(cb);
		}
	}

	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		try {
			PermissionEditRequest request = new PermissionEditRequest(user);
			// The address is the fixed request prefix plus the active core server's id, and the
			// call waits up to REQUEST_MANAGER_REPLY_TIMEOUT milliseconds for the reply.
			Reply reply = rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.permission.request-"+rootUI.getActiveCoreServer().getId(), request, null).get(Constants.REQUEST_MANAGER_REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
			// A reply of the wrong type is wrapped with its exception as the cause, and a correct
			// reply carrying an exception is rethrown. Both are caught below and shown in an error
			// dialog instead of propagating out of postCommit.
			if(!(reply instanceof PermissionEditReply)) {
				throw new Exception("Invalid response type returned", reply.getException());
			}else if(reply.getException() != null) {
				throw reply.getException();
			}
		} catch(Exception e) {
			logger.error("Exception saving user permissions: ", e);
			rootUI.openErrorDialog("There was a problem saving permissions", e);
		}
	}

	@Override
	public int getSortOrder() {
		return 1000;
	}

}
