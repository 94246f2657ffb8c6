/*
 * Adds one module section to the global configuration screen, and each call to
 * getGlobalConfigurationSections builds a fresh set holding a new section for the given root UI.
 * The section wraps a title and a ModulePanel in a full-size panel. It reports the right side and
 * sort order 0.
 */
package com.evleren.panel.admin.ui.module;

import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider;

import java.util.HashSet;
import java.util.Set;

public class ModuleGlobalConfigurationExtension implements
		IGlobalConfigurationSectionProvider {

	@Override
	public Set<GlobalConfigurationSection> getGlobalConfigurationSections(AdministrationRootUI app) {
		Set<GlobalConfigurationSection> sections = new HashSet<>();
		sections.add(new ModuleGlobalConfigurationSection(app));
		return sections;
	}
	
	/**
	 * This non-static inner class builds all of its content in the constructor from the passed
	 * root UI. The panel becomes the composition root only after the title and module panel are in
	 * place.
	 */
	private class ModuleGlobalConfigurationSection extends GlobalConfigurationSection {
		
		private static final long serialVersionUID = -7340775276013916304L;
		
		public ModuleGlobalConfigurationSection(AdministrationRootUI app) {
			Panel mainPanel = new Panel();
			mainPanel.setSizeFull();
			VerticalLayout vLayout = new VerticalLayout();
			vLayout.setMargin(true);
			mainPanel.setContent(vLayout);
			Label title = new Label(app.__("com_evleren_panel_admin_ui_module_ModuleGlobalConfigurationExtension_ModulesLabel"));
			title.addStyleName("h2");
			vLayout.addComponent(title);
			ModulePanel modulePanel = new ModulePanel(app.getMainComposite());
			vLayout.addComponent(modulePanel);
			setCompositionRoot(mainPanel);
		}

		@Override
		public Side getSide() {
			return Side.RIGHT;
		}

		@Override
		public int getSortOrder() {
			return 0;
		}
		
	}

}
