/*
 * Builds an administration view that lists the core system modules (collapsed until toggled) and
 * the add-on modules. Each module is shown as an expandable item with its details and its bundles
 * grouped by type. The header also holds a system-update control driven by the shared
 * ModuleUpdateState of the configuration model. The constructor renders everything, shows the
 * current update state, registers this panel for four update-state properties and then sends a
 * check-for-updates action. Each later property change re-renders the update control inside the UI
 * lock, a click on the update button sends a download or install action depending on the state,
 * and detach drops the four registrations.
 */
package com.evleren.panel.admin.ui.module;

import com.vaadin.server.ExternalResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.branding.BrandingObject;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.Module;
import com.evleren.panel.lib.admin.model.ModuleBundle;
import com.evleren.panel.lib.admin.model.ModuleUpdateState;
import com.evleren.panel.lib.admin.model.Repository;
import com.evleren.panel.lib.admin.request.admin.CheckForUpdatesAction;
import com.evleren.panel.lib.admin.request.admin.DownloadSystemUpdateAction;
import com.evleren.panel.lib.admin.request.admin.InstallSystemUpdate;
import com.evleren.panel.lib.util.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

/**
 * Acts as its own PropertyChangeListener: the constructor registers it on the update state and
 * detach unregisters it, so the registrations last as long as the instance is attached.
 */
public class ModulePanel extends CustomComponent implements
		PropertyChangeListener {

	private static final long serialVersionUID = 425035617253306554L;

	/**
	 * Taken from mainComposite once at construction; it supplies translations, the configuration
	 * model, the license info and the communication service.
	 */
	private final AdministrationRootUI rootUI;
	/**
	 * Holds the column header and one ModuleItem per system module; starts hidden and is only
	 * shown through the view button.
	 */
	private final VerticalLayout systemModuleLayout;
	/**
	 * Right-hand part of the header with the update button and, when they apply, the maintenance
	 * warning and the release links; it is visible exactly when the update state is not NONE.
	 */
	private final VerticalLayout updateLayout;
	/**
	 * Built once in the constructor but not placed in any layout there; updateSystemUpdateState
	 * adds or removes it.
	 */
	private final Label maintenanceExpiredLabel;
	/**
	 * HTML label whose anchor list is rebuilt each time updateLayout changes visibility.
	 */
	private final Label updateLinks;
	private final Button updateButton;
	/**
	 * Kept so propertyChange can reach the root UI and run its re-render under the UI lock.
	 */
	private final MainComposite mainComposite;

	/**
	 * Every component that updateSystemUpdateState touches (updateButton, updateLayout, both
	 * labels) must exist before its first call near the end of this constructor.
	 */
	public ModulePanel(final MainComposite mainComposite) {

		this.mainComposite = mainComposite;
		rootUI = mainComposite.getRootUI();

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSpacing(true);
		setCompositionRoot(mainLayout);

		HorizontalLayout systemModuelHeaderLayout = new HorizontalLayout();
		systemModuelHeaderLayout.setSpacing(true);
		systemModuelHeaderLayout.setWidth("100%");
		mainLayout.addComponent(systemModuelHeaderLayout);

		HorizontalLayout systemTitleLayout = new HorizontalLayout();
		systemTitleLayout.setSizeUndefined();
		systemTitleLayout.setMargin(false);
		systemTitleLayout.setSpacing(true);
		systemModuelHeaderLayout.addComponent(systemTitleLayout);
		// The title gets all the spare width, which pushes updateLayout to the right end of the
		// header row.
		systemModuelHeaderLayout.setExpandRatio(systemTitleLayout, 1f);
		systemModuelHeaderLayout.setComponentAlignment(systemTitleLayout,
				Alignment.TOP_LEFT);

		Label systemLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_0"));
		systemLabel.setSizeUndefined();
		systemLabel.addStyleName("cust-h3");
		systemTitleLayout.addComponent(systemLabel);
		systemTitleLayout.setComponentAlignment(systemLabel,
				Alignment.MIDDLE_LEFT);

		Button viewSystemButton = new Button(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_ViewLabel"));
		viewSystemButton.setStyleName("link");
		systemTitleLayout.addComponent(viewSystemButton);
		systemTitleLayout.setComponentAlignment(viewSystemButton,
				Alignment.MIDDLE_LEFT);
		// The listener reads systemModuleLayout only at click time, after the constructor has
		// assigned it further down, so the later assignment is already in place.
		viewSystemButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				systemModuleLayout.setVisible(!systemModuleLayout.isVisible());

			}
		});

		// Starts hidden; the first updateSystemUpdateState call shows it only if the state is not
		// NONE, and that visibility flip is also what fills it.
		updateLayout = new VerticalLayout();
		updateLayout.setVisible(false);
		updateLayout.setSizeUndefined();
		updateLayout.setSpacing(true);
		updateLayout.setMargin(false);
		systemModuelHeaderLayout.addComponent(updateLayout);

		updateButton = new Button(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_UpdateLabel"));
		updateLayout.setSizeUndefined();
		updateLayout.addComponent(updateButton);
		updateLayout.setComponentAlignment(updateButton,
				Alignment.TOP_CENTER);
		// The same button both downloads and installs; downloadSystemUpdate chooses the action
		// from the current state.
		updateButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				downloadSystemUpdate();

			}
		});

		// Uses HTML mode so the optional anchor built below renders as a link rather than as
		// literal markup.
		maintenanceExpiredLabel = new Label("", ContentMode.HTML);
		maintenanceExpiredLabel.setSizeUndefined();
		maintenanceExpiredLabel.addStyleName("maintenance-expiration-warning");

		BrandingObject brandingObject = Branding.getInstance();
		// A non-null, non-empty branding URL gives "text <a target="_blank" href="url">info</a>",
		// which opens in a new tab; a null or empty URL gives the translated text alone.
		if (brandingObject.getMaintenanceUpgradeInfoURL() != null
				&& !brandingObject.getMaintenanceUpgradeInfoURL().isEmpty()) {
			// String.valueOf stops a null lookup result from reaching the StringBuilder
			// constructor, which would throw; a null instead shows as the text null.
			maintenanceExpiredLabel.setValue(new StringBuilder(String.valueOf(rootUI
					.getLanguage()
					.get("com_evleren_panel_admin_ui_module_ModulePanel_MaintenanceExpiredLabel")))
					.append(" <a target=\"_blank\" href=\"")
					.append(brandingObject.getMaintenanceUpgradeInfoURL())
					.append("\">")
					.append(rootUI
							.getLanguage()
							.get("com_evleren_panel_admin_ui_module_ModulePanel_MaintenanceExpired_InfoLabel"))
					.append("</a>").toString());
		} else {
			maintenanceExpiredLabel.setValue(rootUI
					.getLanguage()
					.get("com_evleren_panel_admin_ui_module_ModulePanel_MaintenanceExpiredLabel"));
		}

		updateLinks = new Label("", ContentMode.HTML);
		updateLinks.setSizeUndefined();

		/*
		 * Core system modules
		 */
		systemModuleLayout = new VerticalLayout();
		systemModuleLayout.setSpacing(true);
		// Hidden by default, so only the add-on list shows until the view button is clicked.
		systemModuleLayout.setVisible(false);
		mainLayout.addComponent(systemModuleLayout);

		HorizontalLayout headerLayout = new HorizontalLayout();
		headerLayout.setWidth("100%");
		// A left-only margin lines these column titles up with the ModuleItem rows, whose content
		// layout also has a left-only margin.
		headerLayout.setMargin(new MarginInfo(false, false, false, true));
		systemModuleLayout.addComponent(headerLayout);

		Label nameLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_NameLabel"));
		headerLayout.addComponent(nameLabel);

		Label versionLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_VersionLabel"));
		headerLayout.addComponent(versionLabel);

		Label providerLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_ProviderLabel"));
		headerLayout.addComponent(providerLabel);

		// One ModuleItem per system module, in the iteration order of the map's values.
		for (Iterator<Module> iterator = rootUI.getConfigurationModel()
				.getSystemModules().values().iterator(); iterator.hasNext();) {
			Module module = iterator.next();
			systemModuleLayout.addComponent(new ModuleItem(module));
		}

		/*
		 * add-on modules
		 */

		Label addonLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_AddonsLabel"));
		// Unlike the system modules, the add-on header and items go straight into mainLayout, so
		// they are always visible.
		addonLabel.addStyleName("cust-h3");
		mainLayout.addComponent(addonLabel);

		HorizontalLayout addonHeaderLayout = new HorizontalLayout();
		addonHeaderLayout.setWidth("100%");
		addonHeaderLayout.setMargin(new MarginInfo(false, false, false, true));
		mainLayout.addComponent(addonHeaderLayout);

		Label addonNameLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_NameLabel"));
		addonHeaderLayout.addComponent(addonNameLabel);

		Label addonVersionLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_VersionLabel"));
		addonHeaderLayout.addComponent(addonVersionLabel);

		Label addonProviderLabel = new Label(
				rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_ProviderLabel"));
		addonHeaderLayout.addComponent(addonProviderLabel);

		for (Iterator<Module> iterator = rootUI.getConfigurationModel()
				.getModules().values().iterator(); iterator.hasNext();) {
			Module module = iterator.next();
			mainLayout.addComponent(new ModuleItem(module));
		}
		// Renders the current state once before any listener exists, so the control is right even
		// if no property ever changes.
		updateSystemUpdateState();

		// Four separate registrations on the same listener; each matching property change leads to
		// the same full re-render in propertyChange.
		rootUI.getConfigurationModel().getModuleUpdateState()
				.addPropertyChangeListener("state", this);
		rootUI.getConfigurationModel()
				.getModuleUpdateState()
				.addPropertyChangeListener(
						"updateVersion", this);
		rootUI.getConfigurationModel()
				.getModuleUpdateState()
				.addPropertyChangeListener("totalWork",
						this);
		rootUI.getConfigurationModel()
				.getModuleUpdateState()
				.addPropertyChangeListener("workDone",
						this);

		// Sent last, after the listeners are registered, so any update-state change that follows
		// is delivered to this panel.
		checkForUpdates();
	}

	/**
	 * Always sets the button caption from the state, but rebuilds the labels inside updateLayout
	 * only when its visibility has to flip.
	 */
	private void updateSystemUpdateState() {
		String updateButtonText = "";
		ModuleUpdateState coreUpdateState = rootUI.getConfigurationModel()
				.getModuleUpdateState();
		// NONE and any state without a case here fall to default and leave the caption empty; that
		// caption is set even while the layout is hidden.
		switch (coreUpdateState.getState()) {
		case UPDATE_AVAILABLE:
			updateButtonText = new StringBuilder(String.valueOf(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_DownloadingUpdateLabel")))
					.append(coreUpdateState.getUpdateVersion()).toString();
			break;
		case DOWNLOADING:
			// Appends whatever Utilities.getPercentFromTotal returns for workDone and totalWork,
			// then "%)", so the caption refreshes as the workDone and totalWork events arrive.
			updateButtonText = new StringBuilder(String.valueOf(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_DownloadingLabel")))
					.append(Utilities.getPercentFromTotal(
							coreUpdateState.getWorkDone(),
							coreUpdateState.getTotalWork())).append("%)")
					.toString();
			break;
		case DECOMPRESSING:
			updateButtonText = new StringBuilder(String.valueOf(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_DecompressingLabel")))
					.append(Utilities.getPercentFromTotal(
							coreUpdateState.getWorkDone(),
							coreUpdateState.getTotalWork())).append("%)")
					.toString();
			break;
		case READY_FOR_INSTALL:
			updateButtonText = new StringBuilder(String.valueOf(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_InstallUpdateLabel")))
					.append(coreUpdateState.getUpdateVersion()).toString();
			break;
		case ERROR:
			updateButtonText = rootUI
					.__("com_evleren_panel_admin_ui_module_ModulePanel_ErrorLabel");
			break;
		default:
			break;
		}
		updateButton.setCaption(updateButtonText);
		Repository updateRepository = coreUpdateState.getUpdateRepository();
		// The control shows for every state except NONE, including ERROR.
		boolean showUpdateLayout = !coreUpdateState.getState().equals(
				ModuleUpdateState.State.NONE);
		// While the layout stays visible, for example going from DOWNLOADING to DECOMPRESSING,
		// only the caption changes; the warning and links keep the content built when it became
		// visible.
		if (updateLayout.isVisible() != showUpdateLayout) {
			updateLayout.setVisible(showUpdateLayout);

			// Removing both labels first means each can appear at most once after the conditional
			// re-adds below.
			updateLayout.removeComponent(maintenanceExpiredLabel);
			updateLayout.removeComponent(updateLinks);

			LicenseInfo licenseInfo = rootUI.getActiveCoreServer()
					.getLicenseInfo();
			// The warning needs all four values non-null and the maintenance expiration strictly
			// before the update's build date; an expiration one day before the build shows it,
			// while the same date or a later one does not.
			if (licenseInfo != null
					&& licenseInfo.getMaintenanceExpirationDate() != null
					&& updateRepository != null
					&& updateRepository.getBuildDate() != null
					&& licenseInfo.getMaintenanceExpirationDate().before(
							updateRepository.getBuildDate())) {

				updateLayout.addComponent(maintenanceExpiredLabel);
				updateLayout.setComponentAlignment(maintenanceExpiredLabel,
						Alignment.TOP_CENTER);
			}
			// The links are added only when the layout is being shown; when it is being hidden,
			// only the maintenance warning can be put back.
			if (showUpdateLayout && updateRepository != null) {

				String releaseNotesURL = updateRepository.getReleaseNotesURL();
				String upgradeNotesURL = updateRepository.getUpgradeNotesURL();
				String changeLogURL = updateRepository.getChangeLogURL();

				// Without any of the three URLs the links label stays out of the layout entirely.
				if (releaseNotesURL != null || upgradeNotesURL != null
						|| changeLogURL != null) {
					String updateLinkValue = "(";

					// Each present URL adds an anchor followed by a " | " separator; the last
					// separator is cut off below.
					if (releaseNotesURL != null) {
						updateLinkValue = new StringBuilder(updateLinkValue)
								.append("<a href=\"")
								.append(releaseNotesURL)
								.append(" \" target=\"_blank\">")
								.append(rootUI
										.__("com_evleren_panel_admin_ui_module_ModulePanel_ReleaseNotesLable"))
								.append("</a>").toString();
						updateLinkValue += " | ";
					}
					if (upgradeNotesURL != null) {
						updateLinkValue = new StringBuilder(updateLinkValue)
								.append("<a href=\"")
								.append(upgradeNotesURL)
								.append(" \" target=\"_blank\">")
								.append(rootUI
										.__("com_evleren_panel_admin_ui_module_ModulePanel_UpgradeNotesLabel"))
								.append("</a>").toString();
						updateLinkValue += " | ";
					}

					if (changeLogURL != null) {
						updateLinkValue = new StringBuilder(updateLinkValue)
								.append("<a href=\"")
								.append(changeLogURL)
								.append(" \" target=\"_blank\">")
								.append(rootUI
										.__("com_evleren_panel_admin_ui_module_ModulePanel_ChangeLongLabel"))
								.append("</a>").toString();
						updateLinkValue += " | ";
					}
					// Always true once at least one anchor was added; cutting three characters
					// removes the trailing " | ". With release notes and change log present this
					// gives "(<a…>release</a> | <a…>changelog</a>)".
					if (updateLinkValue.endsWith(" | ")) {
						updateLinkValue = updateLinkValue.substring(0,
								updateLinkValue.length() - 3);
					}
					updateLinkValue += ")";
					updateLinks.setValue(updateLinkValue);
					updateLayout.addComponent(updateLinks);
					updateLayout.setComponentAlignment(updateLinks,
							Alignment.TOP_CENTER);
				}
			}
		}
	}

	/**
	 * Only sends the request; the panel sees the outcome solely through the update-state property
	 * changes it listens to.
	 */
	private void checkForUpdates() {
		CheckForUpdatesAction checkForUpdatesAction = new CheckForUpdatesAction();
		send("com.evleren.panel.server.module",
						checkForUpdatesAction);
	}

	/**
	 * Sends an action to the main server's listener, over the communication service the
	 * administration servlet shares with the main server.
	 */
	private void send(String requestId, Action action) {
		// Wraps the checked MessageException in an unchecked one, so a send failure propagates out
		// of the constructor or the click handler that called it.
		try {
			rootUI.getCommunicationService().getRequestConnection().send(requestId, action);
		} catch (MessageException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * UPDATE_AVAILABLE sends a download and READY_FOR_INSTALL sends an install; any other state,
	 * such as DOWNLOADING or ERROR, makes the click do nothing.
	 */
	private void downloadSystemUpdate() {
		if (rootUI
				.getConfigurationModel()
				.getModuleUpdateState()
				.getState()
				.equals(ModuleUpdateState.State.UPDATE_AVAILABLE)) {
			DownloadSystemUpdateAction downloadSystemUpdateAction = new DownloadSystemUpdateAction();
			send("com.evleren.panel.server.module",
							downloadSystemUpdateAction);
		} else if (rootUI
				.getConfigurationModel()
				.getModuleUpdateState()
				.getState()
				.equals(ModuleUpdateState.State.READY_FOR_INSTALL)) {
			InstallSystemUpdate installSystemUpdateRequest = new InstallSystemUpdate();
			send("com.evleren.panel.server.module",
							installSystemUpdateRequest);
		}
	}

	/**
	 * Ignores which property changed and re-reads the whole state; access runs the re-render with
	 * the UI session locked, which Vaadin requires when a change arrives outside a request thread.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		mainComposite.getRootUI().access(new Runnable() {
			public void run() {
				updateSystemUpdateState();
			}
		});

	}

	/**
	 * Removes the same four property names registered in the constructor, which stops further
	 * re-renders of this detached panel.
	 */
	@Override
	public void detach() {
		super.detach();
		rootUI.getConfigurationModel().getModuleUpdateState()
				.removePropertyChangeListener("state",
						this);
		rootUI.getConfigurationModel()
				.getModuleUpdateState()
				.removePropertyChangeListener(
						"updateVersion", this);
		rootUI.getConfigurationModel()
				.getModuleUpdateState()
				.removePropertyChangeListener("totalWork",
						this);
		rootUI.getConfigurationModel()
				.getModuleUpdateState()
				.removePropertyChangeListener("workDone",
						this);
	}

	/**
	 * A panel per module: a header row with the clickable name, version and provider, a hidden
	 * details area with a label/value grid, and inside that a hidden bundle list.
	 */
	private class ModuleItem extends Panel {
		/**
		 * Shown or hidden by clicking the module name.
		 */
		private final VerticalLayout detailLayout;
		/**
		 * Sits inside detailLayout, so it becomes visible only after both the name and the plugins
		 * button are clicked.
		 */
		private final VerticalLayout pluginsLayout;

		private static final long serialVersionUID = 1L;

		public ModuleItem(final Module module) {
			setWidth("100%");

			VerticalLayout mainLayout = new VerticalLayout();
			mainLayout.setMargin(new MarginInfo(false, false, false, true));

			setContent(mainLayout);

			HorizontalLayout headerLayout = new HorizontalLayout();
			headerLayout.setWidth("100%");
			mainLayout.addComponent(headerLayout);
			// A link-styled button stands in for a name label so that clicking it toggles the
			// details.
			Button nameLabel = new Button();
			nameLabel.setCaption(module.getDisplayName());
			nameLabel.setStyleName("link");
			headerLayout.addComponent(nameLabel);
			headerLayout.setComponentAlignment(nameLabel,
					Alignment.MIDDLE_LEFT);

			nameLabel.addClickListener(new Button.ClickListener() {

				private static final long serialVersionUID = 1L;

				public void buttonClick(Button.ClickEvent event) {
					detailLayout.setVisible(!detailLayout.isVisible());
				}
			});

			Label versionLabel = new Label(module.getVersion());
			headerLayout.addComponent(versionLabel);
			headerLayout.setComponentAlignment(versionLabel,
					Alignment.MIDDLE_LEFT);

			// A null provider shows as an empty label rather than being passed to Label.
			Label providerLabel = new Label(module.getProvider() != null ? module
					.getProvider() : "");
			headerLayout.addComponent(providerLabel);
			headerLayout.setComponentAlignment(providerLabel,
					Alignment.MIDDLE_LEFT);

			detailLayout = new VerticalLayout();
			detailLayout.setVisible(false);
			detailLayout.setWidth("100%");
			mainLayout.addComponent(detailLayout);

			HorizontalLayout mainContentLayout = new HorizontalLayout();
			mainContentLayout.setMargin(new MarginInfo(true, false, true, false));
			mainContentLayout.setWidth("100%");
			detailLayout.addComponent(mainContentLayout);

			// Two columns by three rows: labels in column 0 with a fixed 80px width, values in
			// column 1, which takes all the remaining width through its expand ratio.
			GridLayout detailContentsLayout = new GridLayout(2, 3);
			detailContentsLayout.setWidth("100%");
			detailContentsLayout.setColumnExpandRatio(1, 1f);
			mainContentLayout.addComponent(detailContentsLayout);
			mainContentLayout.setExpandRatio(detailContentsLayout, 1f);

			Label idLabel = new Label(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_IDLabel"));
			idLabel.setWidth("80px");
			detailContentsLayout.addComponent(idLabel, 0, 0);
			Label idValue = new Label(module.getModuleId());
			detailContentsLayout.addComponent(idValue, 1, 0);

			Label webLabel = new Label(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_WebsiteLabel"));
			webLabel.setWidth("80px");
			detailContentsLayout.addComponent(webLabel, 0, 1);
			// A null provider URL becomes an empty string, used as both the link text and the
			// external resource.
			String url = module.getProviderURL() != null ? module
					.getProviderURL() : "";
			Link webValue = new Link(url, new ExternalResource(url));
			detailContentsLayout.addComponent(webValue, 1, 1);

			Label descriptionLabel = new Label(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_DescriptionLabel"));
			descriptionLabel.setWidth("80px");
			detailContentsLayout.addComponent(descriptionLabel, 0, 2);
			Label descriptionValue = new Label(
					module.getDescription() != null ? module.getDescription()
							: "");
			detailContentsLayout.addComponent(descriptionValue, 1, 2);

			HorizontalLayout buttonLayout = new HorizontalLayout();
			// Hidden for system modules and shown only for add-on modules.
			buttonLayout.setVisible(!module.isSystemModule());
			mainContentLayout.addComponent(buttonLayout);
			mainContentLayout.setComponentAlignment(buttonLayout,
					Alignment.TOP_RIGHT);

			Button pluginsButton = new Button(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_PluginsLabel"));
			pluginsButton.setStyleName("link");
			detailLayout.addComponent(pluginsButton);
			pluginsButton.addClickListener(new Button.ClickListener() {

				private static final long serialVersionUID = 1L;

				public void buttonClick(Button.ClickEvent event) {
					// Like the name click, this reads pluginsLayout at click time, after it has
					// been assigned below.
					pluginsLayout.setVisible(!pluginsLayout.isVisible());
				}
			});

			pluginsLayout = new VerticalLayout();
			pluginsLayout.setMargin(new MarginInfo(true, false, false, true));
			pluginsLayout.setWidth("100%");
			pluginsLayout.setVisible(false);
			detailLayout.addComponent(pluginsLayout);

			HorizontalLayout pluginsHeaderLayout = new HorizontalLayout();
			pluginsHeaderLayout.setWidth("100%");
			pluginsLayout.addComponent(pluginsHeaderLayout);

			Label pluginNameHeaderLabel = new Label(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_NameLabel"));
			pluginsHeaderLayout.addComponent(pluginNameHeaderLabel);

			Label pluginVersionHeaderLabel = new Label(
					rootUI.__("com_evleren_panel_admin_ui_module_ModulePanel_VersionLabel"));
			pluginsHeaderLayout.addComponent(pluginVersionHeaderLabel);

			// The four groups always appear in this fixed order, and each header is added even
			// when its map is empty.
			addPluginTypeHeader(rootUI
					.__("com_evleren_panel_admin_ui_module_ModulePanel_CoreLabel"));
			for (Iterator<ModuleBundle> iterator = module.getCoreBundles()
					.values().iterator(); iterator.hasNext();) {
				ModuleBundle moduleBundle = iterator.next();
				addPlugin(moduleBundle);
			}

			addPluginTypeHeader(rootUI
					.__("com_evleren_panel_admin_ui_module_ModulePanel_CommunicationManagerLabel"));
			for (Iterator<ModuleBundle> iterator = module
					.getCommunicationManagerBundles().values().iterator(); iterator
					.hasNext();) {
				ModuleBundle moduleBundle = iterator.next();
				addPlugin(moduleBundle);
			}

			addPluginTypeHeader(rootUI
					.__("com_evleren_panel_admin_ui_module_ModulePanel_AdministratorLabel"));
			for (Iterator<ModuleBundle> iterator = module
					.getAdministratorBundles().values().iterator(); iterator
					.hasNext();) {
				ModuleBundle moduleBundle = iterator.next();
				addPlugin(moduleBundle);
			}

			addPluginTypeHeader(rootUI
					.__("com_evleren_panel_admin_ui_module_ModulePanel_ClientLabel"));
			for (Iterator<ModuleBundle> iterator = module.getClientBundles()
					.values().iterator(); iterator.hasNext();) {
				ModuleBundle moduleBundle = iterator.next();
				addPlugin(moduleBundle);
			}

		}

		/**
		 * Adds a 5px spacer, the group title and a 1px rule styled by the plg-srvl-hr class, all
		 * at the end of pluginsLayout.
		 */
		public void addPluginTypeHeader(String type) {
			Label spacer = new Label();
			spacer.setWidth("100%");
			spacer.setHeight("5px");
			pluginsLayout.addComponent(spacer);
			Label headerLabel = new Label(type);
			pluginsLayout.addComponent(headerLabel);
			Label hr = new Label();
			hr.setWidth("100%");
			hr.setHeight("1px");
			hr.addStyleName("plg-srvl-hr");
			pluginsLayout.addComponent(hr);
		}

		/**
		 * Appends a name/version row to the end of pluginsLayout, so it belongs to whichever group
		 * header was added last.
		 */
		public void addPlugin(ModuleBundle moduleBundle) {
			HorizontalLayout pluginRowLayout = new HorizontalLayout();
			pluginRowLayout.setWidth("100%");
			pluginsLayout.addComponent(pluginRowLayout);

			Label bundleNameLabel = new Label(moduleBundle.getName());
			pluginRowLayout.addComponent(bundleNameLabel);

			Label bundleVersionLabel = new Label(moduleBundle.getVersion());
			pluginRowLayout.addComponent(bundleVersionLabel);
		}
	}
}
