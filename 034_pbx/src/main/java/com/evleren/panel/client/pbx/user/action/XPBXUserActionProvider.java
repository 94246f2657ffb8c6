/*
 * Adds the email action for a user only while the current user holds the "email" permission for
 * that user, and removes it when that permission is withdrawn. init computes the initial state and
 * then registers for permission changes, and destroy unregisters with the same arguments, so init
 * must run before destroy.
 */
package com.evleren.panel.client.pbx.user.action;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.user.action.XAbstractUserActionProvider;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;

public class XPBXUserActionProvider extends XAbstractUserActionProvider implements PermissionService.PermissionListener{

	/**
	 * Kept so destroy removes the listener under the same user it was registered with.
	 */
	private User currentUser;
	private XUserEmailAction emailAction;
	
	public XPBXUserActionProvider(){
		
	}
	
	@Override
	public void init(ClientRootUI rootUI, User user) {
		super.init(rootUI, user);
		
		currentUser = rootUI.getCurrentUser();

		// The initial visibility is set before listening, so the button state is right even if no
		// permission event ever arrives.
		updateButtonVisibility();
		
		rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "email",
				this, user);
	}

	@Override
	public void destroy(){
		
		this.rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "email",
				this, this.user);
	}
	
	private void updateButtonVisibility(){
		
		if (rootUI.getModule(PermissionsClientModule.class).can("email", user)){
			// The null checks keep at most one email action added, and make repeated calls with an
			// unchanged permission do nothing.
			if (emailAction == null) {
				emailAction = new XUserEmailAction();
				addUserAction(emailAction);
			}
		} else {
			if (emailAction != null) {
				removeUserAction(emailAction);
				emailAction = null;
			}
		}
	}
	
	@Override
	public void permissionModified(final User user, final String permissionId, boolean has,
			LivePermissionTarget stack) {
		// The event details are ignored; the permission is simply checked again.
		updateButtonVisibility();
	}
}
