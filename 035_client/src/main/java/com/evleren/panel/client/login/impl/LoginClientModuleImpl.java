/*
 * Logs a browser user in to one of several core servers and keeps the Vaadin UI in step with that
 * login. On startup a remembered session cookie is checked with the server; without one the login
 * form is built, and its submit handler resolves the server slug and may write a new cookie. Both
 * paths go through sendAndProcessLoginRequest, which sends the request, waits for the server's
 * model and finds the matching UserLogin before handing it to rootUI.login. The fields coreServer,
 * coreModels, coreModel and login hold the current session; logout clears them, and removal of the
 * login from the model forces a logout.
 */
package com.evleren.panel.client.login.impl;

import com.vaadin.server.VaadinService;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.core.user.menu.ui.EULAWindow;
import com.evleren.panel.client.login.LoginClientModule;
import com.evleren.panel.lib.admin.service.ConfigurationModelService;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.ui.LoginComposite;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.model.exception.CoreAuthenticationException;
import com.evleren.panel.lib.core.request.UserLoginReply;
import com.evleren.panel.lib.core.request.UserLoginRequest;
import com.evleren.panel.lib.core.request.UserLogoutRequest;
import com.evleren.panel.lib.core.request.UserSavedSessionCheckReply;
import com.evleren.panel.lib.core.request.UserSavedSessionCheckRequest;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.vaadin.ui.LoginHeartbeat;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CollectionChangeListener so that, once logged in, the module can register itself on
 * the model's "userLogin" collection and react when its own login is removed.
 */
public class LoginClientModuleImpl extends BaseClientModule implements LoginClientModule, CollectionChangeListener
{
	/**
	 * The three keys below are passed to rootUI.__ to get the localized text for errors and the
	 * forced-logout notification.
	 */
	static final Logger logger = LoggerFactory.getLogger(LoginClientModuleImpl.class);
	private static final String I18N_KEY_SPECIFY_SERVER = "com_evleren_panel_client_ClientApplication_SpecifyServerMessage";
	private static final String I18N_KEY_INVALID_SERVER = "com_evleren_panel_client_ClientApplication_InvalidServerMessage";
	private static final String I18N_KEY_LOGGED_OUT = "com_evleren_panel_client_ClientApplication_YouHaveBeenLoggedOutNotification";
	
	private static final String RENEWED_EXPIRY_TIME_PROP_NAME = "com.evleren.panel.client.saved_session_expiry";
	private static final long RENEWED_EXPIRY_TIME_DEFAULT = 1000L * 60 * 60 * 24 * 7; // 1 week
	/**
	 * Milliseconds, read once when the class loads; Long.getLong falls back to the default when
	 * the property is missing or not a valid long, giving 1000*60*60*24*7 = 604,800,000 ms.
	 */
	private static final long SESSION_EXPIRATION_TIME = Long.getLong(RENEWED_EXPIRY_TIME_PROP_NAME, RENEWED_EXPIRY_TIME_DEFAULT);
	
    /**
     * Set through setConfigurationModelService; both login methods read its configuration model
     * before doing anything else.
     */
    ConfigurationModelService    configModel;
	
    /**
     * Session state: set while a login reply is processed and reset to null by logout; a non-null
     * login is what makes logout notify the server and end the UI session.
     */
    CoreServerInstance coreServer;
    CoreServerModelCollection coreModels;
    CoreServerModel coreModel;
    UserLogin login;
    
    /**
     * Created by displayLoginScreen; loginScreenVisible stops the form being built twice and tells
     * sendAndProcessLoginRequest whether to disable the form or show the spinner.
     */
    LoginComposite	loginComposite;
    /**
     * Shown instead of the form while a saved-session check runs.
     */
    private final ProgressBar		spinner = new ProgressBar();
    boolean loginScreenVisible = false;
	
    @Override
    public void startup(final ComponentContext context) 
    {
    	super.startup(context);
    	// Indeterminate because the time a login reply takes is unknown.
    	spinner.setIndeterminate(true);
    	
    	// Start login heartbeat.
        new LoginHeartbeat(rootUI);
        
        // A session remembered in the savedSessionId cookie ("server|id") logs in; otherwise, or if
        // it can't be checked, the login form shows.
        Cookie[] cookies = rootUI.getRequest().getCookies();
        // The servlet API returns null rather than an empty array when the request carries no
        // cookies, so null is mapped to an empty array.
        for (Cookie cookie : cookies == null ? new Cookie[0] : cookies) {
        	// Splits on a literal pipe, so "main|abc-123" gives ["main", "abc-123"]; a value with
        	// no pipe or with extra pipes does not have length 2 and is skipped.
        	String[] saved = cookie.getValue().split("\\|");
        	if (cookie.getName().equals("savedSessionId") && saved.length == 2) {
        		try {
        			// The reply arrives asynchronously, so returning only means the check was
        			// sent; a failed check is handled in onException without showing an error.
        			login(saved[0], saved[1]);
        			return;
        		} catch (Exception e) {
        			logger.debug("Saved session not checked: {}", e.getMessage());
        		}
        	}
        }
        displayLoginScreen();
    }
    
    @Override
    public void shutdown(final ComponentContext context) 
    {
    	// Notifies the server but does not rebuild the login form, because the module is going
    	// away.
    	logout(false, true);
    }
    
    public void setConfigurationModelService(final ConfigurationModelService service)
    {
    	configModel = service;
    }
    
    public String getFactoryName() 
    {
    	return "com.evleren.panel.client.module.init.login";
    }
    
    public Class<?> getClassReference() 
    {
    	return LoginClientModule.class;
    }

	@Override
	public void login(final String serverAndUser, final String password, final boolean remember) throws CoreAuthenticationException
	{
		logger.debug("Attempting to log user in: {}", serverAndUser);
		
		if(configModel.getConfigurationModel() == null)
			throw new IllegalStateException("No connection to main server");

		// Select server. If a server name has been provided in the user name, use that.
		String serverName = null;
		String username = serverAndUser;
		if(serverAndUser.contains("\\"))
		{
			String[] parts = serverAndUser.split("\\\\", -1);
			serverName = parts[0];
			username = parts[1];
		}
		
		// If no server was specified, but a default has been provided, use that.
		if(serverName == null)
		{
			BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
			String defaultServer = context.getProperty("com.evleren.panel.client.defaultserver");
			// An empty property is treated as unset.
			if ((defaultServer != null) && !defaultServer.equals(""))
				serverName = defaultServer;
		}
		
		// If there is only one server for whatever reason, assume it is the one to use.
		if(serverName == null && configModel.getConfigurationModel().getCoreServerInstances().values().size() == 1)
			for(CoreServerInstance server : configModel.getConfigurationModel().getCoreServerInstances().values())
				serverName = server.getSlug();

		// If server is still unavailable...
		if(serverName == null)
			throw new IllegalStateException(rootUI.__(I18N_KEY_SPECIFY_SERVER));
		
		String ip = rootUI.getRequest().getRemoteAddr();
		int port = rootUI.getRequest().getRemotePort();
		// A fresh random UUID is created only when the user asked to be remembered; otherwise the
		// request carries null.
		String savedSessionId = remember ? UUID.randomUUID().toString() : null;
		// Both username and password are trimmed, so " alice " is sent as "alice".
		UserLoginRequest request = new UserLoginRequest(username.trim(), password.trim(), ip, port, savedSessionId);
		
		// If session should be remembered, store cookie
		if(remember)
		{
			// Renew cookie; max age is relative, in seconds
			int maxAge = (int)(SESSION_EXPIRATION_TIME / 1000);
			// Stored as "slug|uuid", the format startup splits; it is written before the server
			// replies to the request.
			writeCookie("savedSessionId", serverName + "|" + savedSessionId, maxAge);
		}
		
		// Send the login request to the requested server. A model listener waits until the model is available
		// before proceeding.
		sendAndProcessLoginRequest(getCoreServerId(serverName), request, true);
	}
	
	@Override
	public void login(final String coreServerSlug, final String sessionIdentifier) throws CoreAuthenticationException 
	{
		logger.debug("Attempting to log user in via session identifier");
		
		if(configModel.getConfigurationModel() == null)
			throw new IllegalStateException("No connection to main server");
		
		String ip = rootUI.getRequest().getRemoteAddr();
		int port = rootUI.getRequest().getRemotePort();
		// No user name or password is sent; the server identifies the login from the saved session
		// identifier.
		UserSavedSessionCheckRequest request = new UserSavedSessionCheckRequest(ip, port, sessionIdentifier);
		
		// Send the session check request to the requested server. A model listener waits until the model is
		// available before proceeding. Errors are not shown in the login form fields.
		sendAndProcessLoginRequest(getCoreServerId(coreServerSlug), request, false);
	}
	
	@Override
	public void logout(final boolean displayLoginScreen, final boolean notifyServer)
	{
		// With nobody logged in, the server call and rootUI.logout are skipped, but the fields are
		// still cleared and the UI task still runs.
		if(login != null)
		{
			logger.debug("Logging user out: {}", login.getUser().getUserName());
			
			// Removed first so that the login disappearing from the model after this logout does
			// not start a second one through collectionChange.
			coreModel.removeCollectionChangeListener("userLogin", this);
			
			// Only send a logout message to the server when asked to.
			if(notifyServer)
			{
				try{
					CommunicationModule communication = rootUI.getModule(CommunicationModule.class);
					// Sent with a null callback, so no reply is processed; failures are only
					// logged.
					communication.send("com.evleren.panel.server.core.auth-" + coreServer.getId(), new UserLogoutRequest(login), null);
				}catch(Exception e){logger.error("Exception logging user out: ", e);}
			}
			
			// End the session
			rootUI.logout();
		}
			
		coreServer = null;
		coreModels = null;
		coreModel = null;
		login = null;
		
		// UI changes go through rootUI.access because logout may run on a communication thread
		// rather than the request thread.
		rootUI.access(new Runnable()
		{
			@Override
			public void run() 
			{
				if(displayLoginScreen)
					displayLoginScreen();
				
				// If push was enabled, disable it
				if(rootUI.getPushConfiguration().getPushMode() != PushMode.DISABLED)
				{
					// Pending changes, such as the login form built above, are pushed before push
					// is turned off so they still reach the browser.
					rootUI.forcePush();
					rootUI.getPushConfiguration().setPushMode(PushMode.DISABLED);
				}
			}});
	}
	
	@Override
	public void collectionChange(final CollectionChangeEvent event) 
	{
		// Compares by identity with the current login and acts only on REMOVE, so other logins
		// leaving the model are ignored.
		if(event.getValue() == login && event.getType() == CollectionChangeEvent.Type.REMOVE)

			rootUI.access(new Runnable()
			{
				@Override
				public void run() 
				{
					rootUI.openNotification(rootUI.__(I18N_KEY_LOGGED_OUT));
					// notifyServer is false because the server already removed the login.
					logout(true, false);
				}});
	}

	@Override
	public void displayLoginScreen()
	{
		// Building twice would add a second form and footer, so later calls do nothing until a
		// successful login resets the flag.
		if(loginScreenVisible) return;
		
		loginScreenVisible = true;
		
		VerticalLayout mainLayout = rootUI.getMainLayout();
		mainLayout.removeAllComponents();
		mainLayout.addStyleName("login");
		loginComposite = new LoginComposite(rootUI);
		mainLayout.addComponent(loginComposite);
		mainLayout.setComponentAlignment(loginComposite, Alignment.MIDDLE_CENTER);
		mainLayout.setExpandRatio(loginComposite, 1.0F);
		loginComposite.focusOnUsernameField();
		
		loginComposite.setLoginListener(new LoginComposite.LoginListener() {
			@Override
			public void login(LoginComposite.LoginEvent event) 
			{
				try{
					// Synchronous failures, such as no configuration, no server chosen or an
					// unknown slug, are caught here; their message is shown in the form and logout
					// then resets the session fields and push mode.
					LoginClientModuleImpl.this.login(event.getUsername(), event.getPassword(), event.isRememberMe());
				}catch(Throwable  e){
					logger.error("Exception thrown by login attempt: ", e);
					loginComposite.clearPasswordField();
					loginComposite.setErrorMessage(e.getMessage());
					logout(false, true);
				}
			}});
	
		// Footer holding the end user agreement text and link, aligned to the bottom right below
		// the form.
		final HorizontalLayout eulaLayout = new HorizontalLayout();
		eulaLayout.addStyleName("eula-footer");
		eulaLayout.setSizeUndefined();
		eulaLayout.setSpacing(false);
		eulaLayout.setMargin(true);
		mainLayout.addComponent(eulaLayout);
		mainLayout.setComponentAlignment(eulaLayout, Alignment.BOTTOM_RIGHT);
		
		// End user agreement
		final Label eulaLabel = new Label(rootUI.__("com_evleren_panel_client_ui_LoginComposite_EULALabel_1") + "&nbsp;", ContentMode.HTML);
		eulaLabel.setSizeUndefined();
		eulaLayout.addComponent(eulaLabel);
		eulaLayout.setComponentAlignment(eulaLabel, Alignment.MIDDLE_LEFT);
		
		// End user agreement link
		final Button eulaLink = new Button(rootUI.__("com_evleren_panel_client_ui_LoginComposite_EULALabel_2"));
		eulaLink.setSizeUndefined();
		eulaLink.addStyleName("link");
		eulaLayout.addComponent(eulaLink);
		eulaLayout.setComponentAlignment(eulaLink, Alignment.MIDDLE_LEFT);
		eulaLink.addClickListener(
				new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						// Each click opens a new EULAWindow.
						rootUI.addWindow(new EULAWindow(rootUI));
					}
				});
	}
	
	private String getCoreServerId(final String slug) 
	{
        // Looks the server up through its "slug" index; an unknown slug throws with the localized
        // message plus the slug, which the login form then shows.
        final CoreServerInstance coreServer = configModel.getConfigurationModel().getCoreServerInstances().get("slug", slug);
        
        if(coreServer == null) 
        {
        	throw new IllegalArgumentException(rootUI.__(I18N_KEY_INVALID_SERVER) + slug);
        }
        
        return coreServer.getId();
    }

	private void sendAndProcessLoginRequest(final String coreServerId, Request loginRequest, final boolean displayError) throws CoreAuthenticationException
	{
		// The form is disabled while waiting; on the cookie path there is no form, so the spinner
		// is added instead.
		if (loginScreenVisible) {
			loginComposite.setEnabled(false);
		}
		else {
			rootUI.getMainLayout().addComponent(spinner);
			rootUI.getMainLayout().setComponentAlignment(spinner, Alignment.MIDDLE_CENTER);
		}
		
        CommunicationModule communication = rootUI.getModule(CommunicationModule.class);
        // The address is the auth prefix plus the server id; the callback runs later, when the
        // reply or an error arrives.
        communication.send("com.evleren.panel.server.core.auth-" + coreServerId, loginRequest, new RequestClient.Callback() {
            @Override
            public void onSuccess(final Reply reply) 
            {
            	logger.debug("Reply received to login request: {}", reply);
				String loginId = null;
            	
				// Only these two reply types carry a login id; anything else goes to onException
				// as an invalid reply.
				if(reply instanceof UserLoginReply)
					loginId = ((UserLoginReply)reply).getUserLoginId();
				else if(reply instanceof UserSavedSessionCheckReply)
					loginId = ((UserSavedSessionCheckReply)reply).getUserLoginId();
				else
				{
					onException(new IllegalStateException("Invalid reply to login request."));
					return;
				}

				final String userLoginId = loginId;
				// Looked up by id here so handleLogin can pass it to rootUI.login.
				coreServer = configModel.getConfigurationModel().getCoreServerInstances().get("id", coreServerId);
				
                rootUI.<CommunicationModule>getModule(CommunicationModule.class).addModelListener("com.evleren.panel.server.core.model-" + coreServerId, 
                new ModelClient.ModelListener() {
                    @Override
                    public void modelAvailable(String key, Model model) 
                    {
                    	// Don't need to listen for the model any more.
                    	rootUI.<CommunicationModule>getModule(CommunicationModule.class).removeModelListener("com.evleren.panel.server.core.model-" + coreServerId, this);
                    
                        coreModels = (CoreServerModelCollection)model;

                        logger.debug("Attempting to load core server model to finish logging in.");
                        
                        try{
                        	// A failure to load the model is passed to onException, which restores
                        	// the form and logs out.
                        	coreModel = coreModels.getModelSync(CoreServerModel.class,1000);
                        }catch(Exception e){
                        	onException(e);
                        	return;
                        }
                        
                        logger.debug("Model has been loaded. Checking whether it contains my user login. ");
                        
                        // If the model already contains the login, finish logging in. Otherwise,
                        // wait until the login is added to the model.
                        if(coreModel.getUserLogins().containsIndex("id", userLoginId))
                        {
                        	handleLogin(coreModel.getUserLogins().get("id", userLoginId));
                        }
                        else
                        {
                        	// Removes itself after the matching login appears; events for other
                        	// ids are ignored.
                        	coreModel.addCollectionChangeListener("userLogin", new CollectionChangeListener(){
                        		@Override
                        		public void collectionChange(final CollectionChangeEvent event) 
                        		{
                        			UserLogin login = (UserLogin)event.getValue();
                        			if(login.getId().equals(userLoginId))
                        			{
                        				coreModel.removeCollectionChangeListener("userLogin", this);
                        				handleLogin(login);
                        			}
                        		}});
                        }
                    }
                    
                    // Stores the login and registers the module for removals so that a server-side
                    // logout reaches collectionChange.
                    final void handleLogin(final UserLogin login)
                    {
                        LoginClientModuleImpl.this.login = login;
                        coreModel.addCollectionChangeListener("userLogin", LoginClientModuleImpl.this);
                        
                    	rootUI.access(new Runnable()
                    	{
    						@Override
    						public void run() 
    						{
    	                        // Get rid of whatever is being displayed and populate with the
    	                        // content view.
    	                        rootUI.getMainLayout().removeAllComponents();
    	                        // Reset so that a later displayLoginScreen builds the form again.
    	                        loginScreenVisible = false;
    	                        rootUI.login(login, coreServer);
    						}});
                    }
                    
                    @Override
                    public void modelUnavailable(String key, Model model) {
                    }
                    
                });
            }

            @Override
            public void onException(final Exception exception)
            {
            	// Restores the form, showing it first on the cookie path, and re-enables it; error
            	// text appears only when displayError is true, so a failed cookie check shows just
            	// the empty form.
            	logger.error("Exception attempting to log in: ", exception);
            	
            	rootUI.access(new Runnable()
            		{
            			@Override
            			public void run() 
            			{
		        			// Stop spinning and let user retry
		            		if(!loginScreenVisible)
		            			displayLoginScreen();
		        			
		        			logger.debug("Enabling login form");
		        			loginComposite.setEnabled(true);
		        			
		        			if (displayError)
		        			{
			        			loginComposite.clearPasswordField();
			        			loginComposite.setErrorMessage(exception.getMessage());
			        			loginComposite.focusOnPasswordField();
		        			}
            			}});
            	
        		// Called outside the access task; with displayLoginScreen false it clears the
        		// session fields and queues the push change without touching the form again.
        		logout(false, true);
            }

        });
        // Cookie creation happens in the login request that comes from the login screen 
        
        rootUI.getPushConfiguration().setPushMode(PushMode.AUTOMATIC);
	}
	
	/**
	 * Writes cookie with given name, value and max age.
	 * 
	 * @param cookieName name of the cookie
	 * @param cookieValue value of the cookie
	 * @param maxAge maximum age of the cookie in seconds
	 */
	private void writeCookie(final String cookieName, final String cookieValue, final int maxAge)
	{
		logger.debug("Writing cookie name:{} maxAge:{}", cookieName, maxAge);
		Cookie myCookie = new Cookie(cookieName, cookieValue);
		// Limits the cookie to this application's context path.
		myCookie.setPath(rootUI.getRequest().getContextPath());
		myCookie.setMaxAge(maxAge);
		// Uses the response of the current Vaadin request, so this must run while a request is
		// being handled.
		VaadinService.getCurrentResponse().addCookie(myCookie);
	}
	
}
