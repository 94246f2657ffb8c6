/*
 * Builds one section of the global configuration page that lets an administrator pick what goes
 * into a support package and then start creating it. getGlobalConfigurationSections returns a set
 * holding one section bound to the given root UI. The section lays out a panel with a title, a
 * description, seven checkboxes and a create button. All seven checkboxes share one value-change
 * handler, the section itself. That handler greys out the two log sub-options whenever logs is
 * unticked, and it disables the button when none of the five top-level boxes is ticked. Clicking
 * the button copies the checkbox states into a SupportPackageRequest, then opens a
 * SupportPackageDialog window and hands it that request.
 */
package com.evleren.panel.admin.ui.support;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider;
import com.evleren.panel.lib.admin.request.support.SupportPackageRequest;

import java.util.HashSet;
import java.util.Set;

public class SupportPackageGlobalConfigurationExtension implements IGlobalConfigurationSectionProvider
{
	@Override	
	public Set<GlobalConfigurationSection> getGlobalConfigurationSections(final AdministrationRootUI rootUI)
	{
		// Double-brace initialisation makes an anonymous HashSet subclass. Each call builds a
		// fresh section, and so a fresh set of components for that root UI.
		return new HashSet<GlobalConfigurationSection>() {{ add(new SupportPackageGlobalConfigurationSection(rootUI));}};
	}	

    /**
     * These i18n keys are resolved once through rootUI.__ in the section constructor, so the
     * labels keep the language that was active when the section was built.
     */
    private static final String I18N_KEY_CREATE = "com.evleren.panel.admin.support.package.create";
    private static final String I18N_KEY_OPTIONS_DATABASE = "com.evleren.panel.admin.support.package.options.database";
    private static final String I18N_KEY_OPTIONS_DATABASE_DESCRIPTION = "com.evleren.panel.admin.support.package.options.database.description";
    private static final String I18N_KEY_OPTIONS_PBX_DESCRIPTION = "com.evleren.panel.admin.support.package.options.pbx.description";
    private static final String I18N_KEY_OPTIONS_PBX = "com.evleren.panel.admin.support.package.options.pbx";
    private static final String I18N_KEY_OPTIONS_CONFIGURATION_DESCRIPTION = "com.evleren.panel.admin.support.package.options.configuration.description";
    private static final String I18N_KEY_OPTIONS_CONFIGURATION = "com.evleren.panel.admin.support.package.options.configuration";
    private static final String I18N_KEY_OPTIONS_ENVIRONMENT_DESCRIPTION = "com.evleren.panel.admin.support.package.options.environment.description";
    private static final String I18N_KEY_OPTIONS_ENVIRONMENT = "com.evleren.panel.admin.support.package.options.environment";
    private static final String I18N_KEY_OPTIONS_THREAD_DUMP_DESCRIPTION = "com.evleren.panel.admin.support.package.options.thread_dump.description";
    private static final String I18N_KEY_OPTIONS_THREAD_DUMP = "com.evleren.panel.admin.support.package.options.thread_dump";
    private static final String I18N_KEY_OPTIONS_ARCHIVED_LOGS_DESCRIPTION = "com.evleren.panel.admin.support.package.options.archived_logs.description";
    private static final String I18N_KEY_OPTIONS_ARCHIVED_LOGS = "com.evleren.panel.admin.support.package.options.archived_logs";
    private static final String I18N_KEY_OPTIONS_LOGS_DESCRIPTION = "com.evleren.panel.admin.support.package.options.logs.description";
    private static final String I18N_KEY_OPTIONS_LOGS = "com.evleren.panel.admin.support.package.options.logs";
    private static final String I18N_KEY_NOTE = "com.evleren.panel.admin.support.package.note";
    private static final String I18N_KEY_DESCRIPTION = "com.evleren.panel.admin.support.package.description";
    private static final String I18N_KEY_TITLE = "com.evleren.panel.admin.support.package.title";

	/**
	 * A non-static inner class, so each section holds a reference to the enclosing extension. It
	 * registers itself as the listener on every checkbox, so one valueChange method serves all of
	 * them.
	 */
	private class SupportPackageGlobalConfigurationSection extends GlobalConfigurationSection implements Property.ValueChangeListener{
		private static final long serialVersionUID = -7340775276013916304L;
		private final AdministrationRootUI rootUI;
		private final CheckBox logsCheckBox;
		private final CheckBox archivedLogsCheckBox;
		private final CheckBox threadCheckBox;
		private final CheckBox envCheckBox;
		private final CheckBox configCheckBox;
		private final CheckBox pbxCheckBox;
		private final CheckBox databaseCheckBox;
		private final Button createButton;

		public SupportPackageGlobalConfigurationSection(AdministrationRootUI rootUI)
		{
			// Kept so that the click handler can open the dialog window on the same UI.
			this.rootUI = rootUI;
			// Extension Composite, all other components should be added to this panel
	        final Panel mainPanel = new Panel();
	        mainPanel.addStyleName("support-package");
	        mainPanel.setSizeFull();
			setCompositionRoot(mainPanel);
	        final VerticalLayout vLayout = new VerticalLayout();
	        vLayout.setMargin(true);
	        mainPanel.setContent(vLayout);

	        final Label title = new Label(rootUI.__(I18N_KEY_TITLE));
	        title.addStyleName("h2");
	        vLayout.addComponent(title);

	        final Label description = new Label(rootUI.__(I18N_KEY_DESCRIPTION));
	        vLayout.addComponent(description);

	        // HTML content mode makes the entity render as blank space instead of literal text,
	        // which leaves an empty line between the description and the options.
	        final Label spacer = new Label("&nbsp", ContentMode.HTML);
	        vLayout.addComponent(spacer);

	        // Each checkbox gets its initial value in the constructor, before its listener is
	        // added. Because of that order, no valueChange fires during construction. This matters
	        // because valueChange reads createButton, which is not assigned until later in the
	        // constructor.
	        logsCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_LOGS), true);
	        vLayout.addComponent(logsCheckBox);
	        logsCheckBox.addValueChangeListener(this);
	        final Label logsDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_LOGS_DESCRIPTION));
	        logsDescription.addStyleName("info-description");
	        vLayout.addComponent(logsDescription);
	        // MarginInfo takes top, right, bottom and left. Only the left margin is set here,
	        // which indents the archived-logs and thread-dump options under the logs option.
	        final VerticalLayout logsSubPropertiesLayout = new VerticalLayout();
	        logsSubPropertiesLayout.setMargin(new MarginInfo(false, false, false, true));
	        vLayout.addComponent(logsSubPropertiesLayout);

	        archivedLogsCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_ARCHIVED_LOGS), true);
	        logsSubPropertiesLayout.addComponent(archivedLogsCheckBox);
	        archivedLogsCheckBox.addValueChangeListener(this);
	        final Label archivedLogsDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_ARCHIVED_LOGS_DESCRIPTION));
	        archivedLogsDescription.addStyleName("info-description");
	        logsSubPropertiesLayout.addComponent(archivedLogsDescription);

	        threadCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_THREAD_DUMP), true);
	        logsSubPropertiesLayout.addComponent(threadCheckBox);
	        threadCheckBox.addValueChangeListener(this);
	        final Label threadDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_THREAD_DUMP_DESCRIPTION));
	        threadDescription.addStyleName("info-description");
	        logsSubPropertiesLayout.addComponent(threadDescription);

	        envCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_ENVIRONMENT), true);
	        vLayout.addComponent(envCheckBox);
	        envCheckBox.addValueChangeListener(this);
	        final Label envDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_ENVIRONMENT_DESCRIPTION));
	        envDescription.addStyleName("info-description");
	        vLayout.addComponent(envDescription);

	        configCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_CONFIGURATION), true);
	        vLayout.addComponent(configCheckBox);
	        configCheckBox.addValueChangeListener(this);
	        final Label configDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_CONFIGURATION_DESCRIPTION));
	        configDescription.addStyleName("info-description");
	        vLayout.addComponent(configDescription);

	        pbxCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_PBX), true);
	        vLayout.addComponent(pbxCheckBox);
	        pbxCheckBox.addValueChangeListener(this);
	        final Label pbxApiDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_PBX_DESCRIPTION));
	        pbxApiDescription.addStyleName("info-description");
	        vLayout.addComponent(pbxApiDescription);

	        // Database is the only option that starts unticked. Every other box starts ticked.
	        databaseCheckBox = new CheckBox(rootUI.__(I18N_KEY_OPTIONS_DATABASE), false);
	        vLayout.addComponent(databaseCheckBox);
	        databaseCheckBox.addValueChangeListener(this);
	        final Label databaseDescription = new Label(rootUI.__(I18N_KEY_OPTIONS_DATABASE_DESCRIPTION));
	        databaseDescription.addStyleName("info-description");
	        vLayout.addComponent(databaseDescription);

	        final Label note = new Label(rootUI.__(I18N_KEY_NOTE));
	        vLayout.addComponent(note);

	        // The button starts enabled, which matches the initial state: logs is ticked, so
	        // valueChange would also enable it.
	        createButton = new Button(rootUI.__(I18N_KEY_CREATE));
	        vLayout.addComponent(createButton);
	        vLayout.setComponentAlignment(createButton, Alignment.BOTTOM_RIGHT);
	        createButton.addClickListener(new Button.ClickListener()
	        {
				private static final long serialVersionUID = -1100299824530212146L;
	
				@Override
	            public void buttonClick(final Button.ClickEvent event)
	            {
	                openSupportPackageDialog();
	            }
	        });
		}

	    /**
	     * Reads the current checkbox states at click time. The two log sub-options are forced to
	     * false when logs is off, because disabled checkboxes still keep their own value. For
	     * example, with logs unticked and archived logs still showing ticked, the request gets
	     * archivedLogs = false.
	     */
	    private void openSupportPackageDialog()
	    {
	        final SupportPackageRequest request = new SupportPackageRequest();
	        final boolean logsEnabled = logsCheckBox.getValue();
	        request.setLogs(logsEnabled);
	        request.setArchivedLogs(logsEnabled ? archivedLogsCheckBox.getValue() : false);
	        request.setThread(logsEnabled ? threadCheckBox.getValue() : false);
	        request.setEnvironment(envCheckBox.getValue());
	        request.setConfig(configCheckBox.getValue());
	        request.setPbx(pbxCheckBox.getValue());
	        request.setDatabase(databaseCheckBox.getValue());
	        
	        final SupportPackageDialog dialog = new SupportPackageDialog(this.rootUI);
	        // The window is attached to the UI before execute is called, so the dialog is already
	        // shown while the request runs.
	        this.rootUI.addWindow(dialog);
	        dialog.execute(request);
	    }

		@Override
		public com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider.GlobalConfigurationSection.Side getSide()
		{
			// Places this section in the left column of the global configuration page.
			return Side.LEFT;
		}

		@Override
		public int getSortOrder()
		{
			// A fixed sort key of 10, compared against the values that other sections return from
			// getSortOrder.
			return 10;
		}

		@Override
		public void valueChange(Property.ValueChangeEvent event)
		{
            // The event is ignored and the whole state is recomputed from every box, so it does
            // not matter which checkbox changed.
            final boolean logActive = logsCheckBox.getValue();
            archivedLogsCheckBox.setEnabled(logActive);
            threadCheckBox.setEnabled(logActive);
            // The sub-options do not count toward enabling the button. For example, if only thread
            // dump is ticked and logs is off, the button is disabled even though the thread-dump
            // box still shows a tick.
            final boolean enabled = logsCheckBox.getValue() || envCheckBox.getValue() || configCheckBox.getValue() || pbxCheckBox.getValue() || databaseCheckBox.getValue();
            createButton.setEnabled(enabled);
		}
	}
}
