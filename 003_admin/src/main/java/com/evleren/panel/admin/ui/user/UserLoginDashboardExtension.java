/*
 * Adds a single dashboard section: a full-size panel with an h2 title above a list of user logins.
 * The section asks to be placed on the left side with sort order 0.
 */
package com.evleren.panel.admin.ui.user;

import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.service.IDashboardSectionProvider;

import java.util.HashSet;
import java.util.Set;

public class UserLoginDashboardExtension implements IDashboardSectionProvider {
	/**
	 * A new set and a new section are built on each call for the given UI.
	 */
	@Override public Set<DashboardSection> getDashboardSections(final AdministrationRootUI app) {
		final Set<DashboardSection> sections = new HashSet<DashboardSection>();
		sections.add(new UserLoginDashBoardSection(app));
		return sections;
	}
	private class UserLoginDashBoardSection extends DashboardSection {
		private static final long serialVersionUID = -7340775276013916307L;
		public UserLoginDashBoardSection(final AdministrationRootUI app) {
			final Panel mainPanel = new Panel();
			mainPanel.setSizeFull();
			final VerticalLayout vLayout = new VerticalLayout();
			vLayout.setMargin(true);
			mainPanel.setContent(vLayout);
			final Label title = new Label(app.__("com_evleren_panel_admin_ui_user_UserLoginDashboardExtension_UserLoginsLabel"));
			title.addStyleName("h2");
			vLayout.addComponent(title);
			// The login list is given the UI's main composite.
			final UserLoginListComposite userLoginList = new UserLoginListComposite(app.getMainComposite());
			vLayout.addComponent(userLoginList);
			setCompositionRoot(mainPanel);
		}
		/**
		 * Left side with sort order 0 sets where the dashboard places this section.
		 */
		@Override public Side getSide() {
			return Side.LEFT;
		}
		@Override public int getSortOrder() {
			return 0;
		}
	}
}
