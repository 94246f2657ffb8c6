/*
 * Runs the administration web UI for one Vaadin session: it starts on a login screen, checks
 * entered credentials against the administrators in the configuration model, and on success swaps
 * in the main composite. Modules are brought up and torn down by factory name in layers: "init" in
 * init and detach, "login" in login and logout, and the two "core_server" names in
 * setActiveCoreServer. Logout is forced when the logged-in administrator is removed from the model
 * or an update-shutdown event arrives, with the screen changes done inside access(). The language
 * registry must be set before init and the configuration model service before login. Once the
 * Vaadin session is set to null, the shutDown flag makes access calls do nothing.
 */
package com.evleren.panel.admin;

import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UIDetachedException;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.request.AdminUIRequestManager;
import com.evleren.panel.admin.service.IDashboardSectionProvider;
import com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider;
import com.evleren.panel.admin.session.AdministrationSessionManager;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.ui.EULAWindow;
import com.evleren.panel.admin.ui.LoginComposite;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.admin.ui.administrator.AdministratorGlobalConfigurationExtension;
import com.evleren.panel.admin.ui.module.ModuleGlobalConfigurationExtension;
import com.evleren.panel.admin.ui.support.SupportPackageGlobalConfigurationExtension;
import com.evleren.panel.admin.ui.user.UserLoginDashboardExtension;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.admin.event.UpdateShutdownEvent;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.service.ConfigurationModelService;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.service.CommunicationService;
import com.evleren.panel.lib.i18n.Language;
import com.evleren.panel.lib.i18n.service.LanguageRegistry;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.lib.vaadin.CxPanelRootUI;
import com.evleren.panel.lib.vaadin.ErrorDialog;
import com.evleren.panel.lib.vaadin.NoticeDialog;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.UIRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.security.sasl.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
@Theme("isymphony")
@Push(PushMode.AUTOMATIC)
@PreserveOnRefresh
public class AdministrationRootUI extends CxPanelRootUI implements EventSubscriber.EventListener {
	
	private static final long serialVersionUID = -7297066082391276222L;

	private static Logger logger = LoggerFactory.getLogger(AdministrationRootUI.class);

	/**
	 * Key looked up through __ for the provider label in the main screen's footer.
	 */
	private static final String I18N_KEY_PROVIDER_PREFIX_LABEL = "com.evleren.panel.admin.AdministrationRootUI.ProviderPrefixLabel";
	
	private ConfigurationModelService configurationModelService;
	
	private CommunicationService communicationService;
	
	private VerticalLayout rootLayout;
	
	private MainComposite mainComposite;
	
	/**
	 * Null until a core server is chosen; setActiveCoreServer uses a non-null value to decide
	 * whether the previous server's modules must be uninitialized.
	 */
	private CoreServerInstance activeCoreServer;
	/**
	 * Set by a successful login (or setCurrentUser) and cleared by logout; the removal listener
	 * compares removed administrators against it.
	 */
	private Administrator currentUser;
	private final AdministrationSessionManager sessionManager;
	private final AdminUIRequestManager requestManager;
	
	/**
	 * Filled with fixed providers in init; the getters return this same list, so callers can read
	 * or extend it.
	 */
	private final List<IGlobalConfigurationSectionProvider> globalConfigurationExtensions;
	private final List<IDashboardSectionProvider> dashboardExtensions;
	
	/**
	 * One instance is kept so that the object registered with the configuration model in login is
	 * the same one passed for removal in logout.
	 */
	private final CurrentUserCollectionChangeListener currentUserCollectionChangeListener;
	
	private VaadinRequest request;
	
	private LanguageRegistry languageRegistry;
	private Language language;
	private Locale browserLocale;
	
	/**
	 * Becomes true only in setSession(null) and is not reset anywhere here; it turns access calls
	 * into no-ops and makes logout(false) empty the layout.
	 */
	private boolean shutDown = false;
	
	private TaskExecutorService taskExecutorService;
	
	public void setTaskExecutorService(TaskExecutorService taskExecutorService) {
		this.taskExecutorService = taskExecutorService;
	}
	
	public TaskExecutorService getExecutorService() {
		return taskExecutorService;
	}
	
	private class CurrentUserCollectionChangeListener implements CollectionChangeListener {

		/**
		 * The UI changes are queued through access because the change event is handled outside a
		 * UI request, while logout(false) runs at once on the calling thread; the queued runnable,
		 * not logout, brings back the login screen.
		 */
		public void collectionChange(final CollectionChangeEvent event) {
			//If current user is being removed externally, log them out
			//This can happen if they are deleted
			if (event.getType() == CollectionChangeEvent.Type.REMOVE && event.getValue().equals(currentUser)) {
				AdministrationRootUI.this.access(new Runnable() {

					@Override
					public void run() {
						openNotification("The user you were logged in with has been removed");
						showLoginComposite();
					}
					
				});
				
				logout(false);
			}
		}
		
	}
	
	/**
	 * Instantiates a new administration root UI.
	 */
	public AdministrationRootUI() {
		this.globalConfigurationExtensions = new ArrayList<IGlobalConfigurationSectionProvider>();
		this.dashboardExtensions = new ArrayList<IDashboardSectionProvider>();
		this.currentUserCollectionChangeListener = new CurrentUserCollectionChangeListener();
		this.sessionManager = new AdministrationSessionManager(this);
		this.requestManager = new AdminUIRequestManager(this);
		addStyleName("reindeer");
	}

	@SuppressWarnings("unchecked")
	public <T extends AdministrationModule> T getAdminModule(Class<T> type) {
		return super.getModule(type);
	}
	
	public AdministrationSessionManager getSessionManager() {
		return sessionManager;
	}
	
	public Language getLanguage() {
		return this.language;
	}
	
	public void setConfigurationModelService(ConfigurationModelService configurationModelService) {
		logger.debug("Setting configuration model service.");
		this.configurationModelService = configurationModelService;
	}
	
	public void setCommunicationService(CommunicationService communicationService) {
		this.communicationService = communicationService;
	}
	
	public CommunicationService getCommunicationService() {
		return communicationService;
	}
	
	public void setLanguageRegistry(LanguageRegistry languageRegistry) {
		logger.debug("Setting language registry.");
		this.languageRegistry = languageRegistry;
	}
	
	/**
	 * Gets the config model.
	 *
	 * @return the config model
	 */
	public ConfigurationModel getConfigurationModel() {
		return this.configurationModelService.getConfigurationModel();
	}
	
	public UIRequestManager getRequestManager() {
		return this.requestManager;
	}
	
	/**
	 * The session is looked up under the class's full name; the checked
	 * SessionNotAvailableException is rethrown unchecked, so callers see a RuntimeException when
	 * no core session is loaded.
	 */
	public CoreAdministrationSession getCoreSession() {
		try {
			return (CoreAdministrationSession) getSessionManager().getSession(CoreAdministrationSession.class.getName());
		} catch (SessionNotAvailableException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void init(VaadinRequest request) {
		logger.debug("Initializing administrator session");
		super.init(request);
		this.request = request;
		setErrorHandler(new AdminErrorHandler());
		
		Page.getCurrent().setTitle(Branding.getName() + " Administration");
		
		// A "locale" request parameter overrides the browser locale: "pt_BR" gives
		// Locale("pt","br"), which Java normalizes to pt_BR, and "en" gives Locale("en"). "" or
		// "_US" leaves the language code empty, so the browser locale is kept.
		browserLocale = request.getLocale();		
		String localeValue = request.getParameter("locale");
		if (localeValue != null) {
			String[] codePieces = localeValue.split("_");
			String languageCode = null;
			if (codePieces.length > 0) languageCode = codePieces[0].toLowerCase();
			String countryCode = null;
			if (codePieces.length > 1) countryCode = codePieces[1].toLowerCase();
			if (languageCode != null && !languageCode.isEmpty() && countryCode != null && !countryCode.isEmpty()) {
				browserLocale = new Locale(languageCode, countryCode);
			} else if (languageCode != null && !languageCode.isEmpty()) {
				browserLocale = new Locale(languageCode);
			}
		}
		
		// The registry key is language plus "_" plus country, e.g. "pt_BR"; a locale with no
		// country gives "en_".
		this.language = this.languageRegistry.getLanguage(browserLocale.getLanguage() + "_" + browserLocale.getCountry());
		
		this.globalConfigurationExtensions.add(new AdministratorGlobalConfigurationExtension());
		this.globalConfigurationExtensions.add(new SupportPackageGlobalConfigurationExtension());
		this.globalConfigurationExtensions.add(new ModuleGlobalConfigurationExtension());
		
		this.dashboardExtensions.add(new UserLoginDashboardExtension());
		
		// The root layout must exist before showLoginComposite, which empties and refills it.
		rootLayout = new VerticalLayout();
		rootLayout.setMargin(true);
		rootLayout.setSizeFull();
		setContent(rootLayout);
		
		showLoginComposite();
		
		// Init-level modules are started after the login screen is in place.
		this.initializeModule("com.evleren.panel.admin.factory.admin_module.init");
		
		// A failure here is only logged; the UI keeps working but will not be told about update
		// shutdowns.
		try {
			final CommunicationModule communicationModule = getModule(CommunicationModule.class);
			communicationModule.addEventListener("com.evleren.panel.update.shutdown", AdministrationRootUI.this);
		} catch (Exception e) {
			logger.error("Exception registering to listen for update/shutodnw events", e);
		}
	}
	
	/**
	 * Translates a key with the language chosen in init, so it can only be used after init has
	 * run.
	 */
	public String __(String key) {
		return getLanguage().get(key);
	}
	
	public String __(String key, String defaultValue) {
		return getLanguage().get(key, defaultValue);
	}
	
	/**
	 * Rebuilds the whole root layout, discarding the main composite if it was shown.
	 */
	public void showLoginComposite() {
		logger.debug("Opening login composite");
		rootLayout.removeAllComponents();
		
		final LoginComposite loginComposite = new LoginComposite(this);
		loginComposite.setLoginListener(new LoginComposite.LoginListener() {
			
			public void login(LoginComposite.LoginEvent event) {
				// On any failure the message is shown, the password cleared, and logout(false)
				// undoes whatever part of login had already run, such as a set currentUser or
				// registered listener, without rebuilding this screen.
				try {
					AdministrationRootUI.this.login(event.getUsername(), event.getPassword());
				} catch (final Exception e) {
					logger.error("Login failed", e);
					loginComposite.setErrorMessage(e.getMessage());
					loginComposite.clearPasswordField();
					logout(false);
				}
			}
			
		});
		
		rootLayout.addComponent(loginComposite);
		rootLayout.setComponentAlignment(loginComposite, Alignment.MIDDLE_CENTER);
		// An expand ratio of 1 lets the login form take the free space, pushing the EULA footer to
		// the bottom.
		rootLayout.setExpandRatio(loginComposite, 1.0f);
		loginComposite.focusOnUsernameField();
		
		final HorizontalLayout eulaLayout = new HorizontalLayout();
		eulaLayout.addStyleName("eula-footer");
		eulaLayout.setSizeUndefined();
		eulaLayout.setSpacing(false);
		eulaLayout.setMargin(true);
		rootLayout.addComponent(eulaLayout);
		rootLayout.setComponentAlignment(eulaLayout, Alignment.BOTTOM_RIGHT);
		
		// HTML content mode makes "&nbsp;" render as a space between the label and the link
		// button.
		final Label eulaLabel = new Label(__("com_evleren_panel_admin_ui_LoginComposite_EULALabel_1") + "&nbsp;", ContentMode.HTML);
		eulaLabel.setSizeUndefined();
		eulaLayout.addComponent(eulaLabel);
		eulaLayout.setComponentAlignment(eulaLabel, Alignment.MIDDLE_LEFT);
		
		final Button eulaLink = new Button(__("com_evleren_panel_admin_ui_LoginComposite_EULALabel_2"));
		eulaLink.setSizeUndefined();
		eulaLink.addStyleName("link");
		eulaLayout.addComponent(eulaLink);
		eulaLayout.setComponentAlignment(eulaLink, Alignment.MIDDLE_LEFT);		
		eulaLink.addClickListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Each click opens a new EULA window.
				addWindow(new EULAWindow(AdministrationRootUI.this));
			}
			
		});
		
	}
	
	public void showMainComposite() {
		logger.debug("Opening main composite");
		rootLayout.removeAllComponents();
		
		mainComposite = new MainComposite(this);
		rootLayout.addComponent(mainComposite);
		rootLayout.setExpandRatio(mainComposite, 1.0f);
		
		// If theres only one core server, don't show the listing panel
		if (getConfigurationModel().getCoreServerInstances().values().size() == 1) {
			for (CoreServerInstance inst : getConfigurationModel().getCoreServerInstances().values()) mainComposite.activateCoreServerInstance(inst, true);
		} else {
			mainComposite.activateCoreServerInstance(null, false);
		}
		
		final HorizontalLayout appInfoFooter = Utilities.getInfoFooter(AdministrationRootUI.this, Branding.getProvider(), 
				Branding.getWebsite(), Branding.getName(), Branding.getVersion(), Branding.getCopyright(), new EULAWindow(AdministrationRootUI.this),
				__(I18N_KEY_PROVIDER_PREFIX_LABEL));
		rootLayout.addComponent(appInfoFooter);
		rootLayout.setComponentAlignment(appInfoFooter, Alignment.BOTTOM_RIGHT);
	}

	public List<IGlobalConfigurationSectionProvider> getGlobalConfigurationExtensions() {
		return this.globalConfigurationExtensions;
	}
	
	public List<IDashboardSectionProvider> getDashboardExtensions() {
		return this.dashboardExtensions;
	}

	public Administrator getCurrentUser() {
		return this.currentUser;
	}
	
	public void setCurrentUser(Administrator currentUser) {
		this.currentUser = currentUser;
	}
	
	/**
	 * Gets the active core server.
	 *
	 * @return the active core server
	 */
	public CoreServerInstance getActiveCoreServer() {
		return this.activeCoreServer;
	}

	/**
	 * Sets the active core server.
	 *
	 * @param activeCoreServer
	 *            the new active core server
	 */
	public void setActiveCoreServer(final CoreServerInstance activeCoreServer) { 
		if (this.activeCoreServer != null) {
			this.uninitializeModule("com.evleren.panel.admin.factory.admin_module.core_server");
			this.uninitializeModule("com.evleren.panel.admin.factory.admin_module.core_server.model");
		}
		this.activeCoreServer = activeCoreServer;
		this.sessionManager.clearSessions();
		if (activeCoreServer != null) {
			this.sessionManager.loadAllSessions();
			this.initializeModule("com.evleren.panel.admin.factory.admin_module.core_server.model");
			this.initializeModule("com.evleren.panel.admin.factory.admin_module.core_server");
		}
	}
	
	public MainComposite getMainComposite() {
		return this.mainComposite;
	}
	
	/**
	 * Synchronized with logout so that a login and a logout on the same UI do not interleave. Both
	 * username and password are trimmed before use. A null configuration model and a failed match
	 * both end in AuthenticationException. On success the removal listener is registered before
	 * the main screen is built, and "login" modules start only after the main composite exists.
	 */
	private synchronized void login(String userName, String password) throws AuthenticationException {
		userName = userName.trim();
		password = password.trim();
		logger.debug("Logging in with username \"" + userName + "\"");
		final ConfigurationModel configurationModel = getConfigurationModel();
		if (configurationModel == null) {
			throw new AuthenticationException("No connection to main server.");
		}
		// Finds the administrator whose "userName" attribute equals the trimmed name; a null
		// result falls through to the invalid-credentials exception.
		final Administrator admin = configurationModel.getAdministrators().<String>get("userName", userName);
		if (admin != null && com.evleren.panel.lib.util.Utilities.passwordMatches(password, admin.getPassword())) {
			currentUser = admin;
			configurationModel.addCollectionChangeListener("administrator", currentUserCollectionChangeListener); 
			showMainComposite();
			initializeModule("com.evleren.panel.admin.factory.admin_module.login");
			return;
		}
		throw new AuthenticationException("Invalid credentials.");
	}
	
	/**
	 * With true the login screen is rebuilt; with false the layout is emptied only after shutdown
	 * and otherwise left for the caller to replace. Any active core server's modules and sessions
	 * are dropped through setActiveCoreServer(null).
	 */
	public synchronized void logout(boolean showLoginScreen) {
		logger.debug("Logging out user \"" + (currentUser != null ? currentUser.getUserName() : "Unknown") + "\"");
		uninitializeModule("com.evleren.panel.admin.factory.admin_module.login");
		if (showLoginScreen) {
			showLoginComposite();
		} else if (shutDown) {
			rootLayout.removeAllComponents();
		}
		setActiveCoreServer(null);
		currentUser = null;
		final ConfigurationModel configurationModel = getConfigurationModel();
		if (configurationModel != null) {
			configurationModel.removeCollectionChangeListener("administrator", currentUserCollectionChangeListener);
		}
	}	
	
	@Override
	public void detach() {
		super.detach();
		logger.debug("Stopping administrator session");
		logout(false);
		try {
			getModule(CommunicationModule.class).removeEventListener("com.evleren.panel.update.shutdown", this);
		} catch (Exception e) {
			logger.error("Failed to remove server update shutdown event listener", e);
		}
		this.uninitializeModule("com.evleren.panel.admin.factory.admin_module.init");
	}
	
	@Override
	public Future<Void> access(Runnable runnable) {
		if (shutDown) return null;
		return super.access(runnable);
	}
	
	@Override
	public void accessSynchronously(Runnable runnable) throws UIDetachedException {
		if (shutDown) return;
		super.accessSynchronously(runnable);
	}
	
	@Override
	public void setSession(VaadinSession session) {
		if (session == null) {
			logger.debug("Session set to null. Logging out");
			shutDown = true;
			try {
				logout(false);
			} catch (Exception e) {
				logger.error("Failed to perform logout during session timeout", e);
			}
		}
		super.setSession(session);
	}
	
	@Override
	public void openErrorDialog(String message, Throwable exception) {
		addWindow(new ErrorDialog(AdministrationRootUI.this, message, __("com_evleren_panel_lib_vaadin_ErrorDialog_ContentLabel"), exception));
	}
	
	@Override
	public void openNotification(final String message) {
		addWindow(new NoticeDialog(AdministrationRootUI.this, message));
	}
	
	@Override
	public void handleEvent(com.evleren.panel.lib.communication.event.Event event) {
		if (event instanceof UpdateShutdownEvent) {
			this.access(new Runnable() {
				@Override
				public void run() {
					openNotification("The system is shutting down for an update. Please refresh this page in a few minutes to resume use.");
					logout(true);
				}
			});
		}
	}
	
	@Override
	public String toString() {
		// The hash code tells UI instances apart in logs, matching the one logged in finalize.
		return "AdministrationRootUI["+this.hashCode()+"]";
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		logger.debug("Finalizing admin session {}", this.hashCode());
	}
	
	/**
	 * Sends uncaught UI exceptions to the log and to an error dialog for the user.
	 */
	private class AdminErrorHandler implements ErrorHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public void error(com.vaadin.server.ErrorEvent event) {
			logger.error("Uncaught UI Exception", event.getThrowable());
			openErrorDialog("Uncaught UI Exception", event.getThrowable());
		}
		
	}

	/**
	 * The request that init received; null before init runs.
	 */
	public VaadinRequest getRequest() {
		return request;
	}
	
}
