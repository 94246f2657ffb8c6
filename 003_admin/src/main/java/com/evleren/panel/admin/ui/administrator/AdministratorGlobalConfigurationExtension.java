/*
 * Contributes one configuration section to the global configuration view, listing administrators.
 * The section wraps a titled panel around an AdministratorListComposite and asks for the left
 * column with sort order 0.
 */
package com.evleren.panel.admin.ui.administrator;

import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider;

import java.util.HashSet;
import java.util.Set;

public class AdministratorGlobalConfigurationExtension implements IGlobalConfigurationSectionProvider {

	private class AdministratorsGlobalConfigurationSection extends GlobalConfigurationSection {
		private static final long serialVersionUID = -7340775276013916304L;

		public AdministratorsGlobalConfigurationSection(AdministrationRootUI app) {
			Panel mainPanel = new Panel();
			mainPanel.setSizeFull();
			
			VerticalLayout vLayout = new VerticalLayout();
			vLayout.setMargin(true);
			mainPanel.setContent(vLayout);
			
			Label title = new Label(app.__("com_evleren_panel_admin_ui_administrator_AdministratorGlobalConfigurationExtension_AdministratorsLabel"));
			title.addStyleName("h2");
			vLayout.addComponent(title);
			
			// The list is built from the root UI's main composite, which must therefore exist
			// before this section is created.
			AdministratorListComposite adminList = new AdministratorListComposite(app.getMainComposite());
			vLayout.addComponent(adminList);
			
			setCompositionRoot(mainPanel);
		}
		
		@Override
		public Side getSide() {
			return Side.LEFT;
		}

		@Override
		public int getSortOrder() {
			return 0;
		}
		
	}
	
	@Override
	public Set<GlobalConfigurationSection> getGlobalConfigurationSections(
			AdministrationRootUI app) {
		// A new set and a new section are made on every call, so each call yields fresh UI
		// components.
		Set<GlobalConfigurationSection> sections = new HashSet<GlobalConfigurationSection>();
		
		sections.add(new AdministratorsGlobalConfigurationSection(app));
		
		return sections;
	}

}
