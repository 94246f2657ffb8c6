/*
 * A Vaadin UI that holds one client session. init builds the full-size main layout, adds an Escape
 * shortcut, loads the init module group and subscribes to update/shutdown events. login stores the
 * user, login and core server, then loads the model and view module groups. logout and detach
 * unload those groups in reverse order. Translation, model, request, dashboard and audio calls are
 * handed to modules looked up by class. Dialogs open through access, which does nothing once
 * setSession(null) has marked the UI shut down.
 */
package com.evleren.panel.client;

import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Theme;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Extension;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UIDetachedException;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.audio.AudioClientModule;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.lang.LanguageClientModule;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.admin.event.UpdateShutdownEvent;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.lib.vaadin.CxPanelRootUI;
import com.evleren.panel.lib.vaadin.ErrorDialog;
import com.evleren.panel.lib.vaadin.IVaadinApplication;
import com.evleren.panel.lib.vaadin.NoticeDialog;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@PreserveOnRefresh
@Theme("isymphony")
@SuppressWarnings("serial")
public class ClientRootUI extends CxPanelRootUI implements IVaadinApplication, EventSubscriber.EventListener {
    private static final long serialVersionUID = -5316522161181334526L;
    
    private static final Logger logger = LoggerFactory.getLogger(ClientRootUI.class);

    /**
     * Set in init and returned by getRequest; null before init runs.
     */
    private VaadinRequest request;
    private final VerticalLayout mainLayout = new VerticalLayout();
    
    /**
     * coreServer, currentUser and currentUserLogin are set together by login and cleared together
     * by logout, so all three are null outside a login.
     */
    private CoreServerInstance coreServer;
    private User currentUser;
    private UserLogin currentUserLogin;
    
    /**
     * Set to true when setSession receives null and never reset in this class; from then on access
     * and accessSynchronously skip their runnables.
     */
    private boolean shutDown = false;
    
    /**
     * Supplied through setTaskExecutorService; getExecutorService returns null until that call is
     * made.
     */
    private TaskExecutorService taskExecutor;
    
    
    public void setTaskExecutorService( TaskExecutorService taskExecutor ) {
    	this.taskExecutor = taskExecutor;
    }
    
    @Override
    public TaskExecutorService getExecutorService() {
    	return taskExecutor;
    }
    
    public ClientRootUI() {
		// MDC is per thread, so only log lines from the thread that builds this UI carry
		// servlet=client.
		MDC.put("servlet", "client");
	}
    
    public VerticalLayout getMainLayout() {
    	return mainLayout;
    }
    
    @Override
    public void init(VaadinRequest request) {
    	logger.debug("{}: Initializing client session.", hashCode());
    	
        super.init(request);
        
        this.request = request;
        
        // Uncaught UI exceptions are logged and shown in an ErrorDialog by ClientErrorHandler.
        setErrorHandler(new ClientErrorHandler());
        
        Page.getCurrent().setTitle(Branding.getName());
        
        mainLayout.addStyleName("main-layout");
        mainLayout.setMargin(false);
        mainLayout.setSpacing(false);
        mainLayout.setSizeFull();
        
        setContent(mainLayout);
        
        // Escape returns focus to the UI itself. The handler compares actions by identity, so only
        // its own ShortcutAction instance triggers focus().
        addActionHandler(new Action.Handler() {
			private static final long serialVersionUID = 306607358578952952L;

			private final Action action = new ShortcutAction("Escape", ShortcutAction.KeyCode.ESCAPE, null);

			@Override
			public void handleAction(Action action, Object sender, Object target) {
				if (action == this.action) {
					focus();
				}
			}

			@Override
			public Action[] getActions(Object target, Object sender) {
				return new Action[] { action };
			}
		});
        
        // Only the init group is loaded here; the model and view groups wait for login.
        initializeModule("com.evleren.panel.client.module.init");
        
        // A failure to subscribe is logged, not thrown, so the UI still opens; it just receives no
        // update notices.
        try {
			getModule(CommunicationModule.class).addEventListener("com.evleren.panel.update.shutdown", this);
		} catch (Exception e) {
			logger.error("Exception registering to listen for update/shutdown events", e);
		}
    }
    
    @Override
    public void addExtension(Extension extension) {
    	super.addExtension(extension);
    }
    
    @Override
    public VaadinRequest getRequest() {
        return request;
    }
    
    /**
     * Fetches the language module on every call instead of caching it, and returns that module's
     * translation of key.
     */
    public String __(String key) {
    	final LanguageClientModule languageModule=getModule(LanguageClientModule.class);
    	return languageModule.get(key);
    }
    
    /**
     * Like __(key), but also passes def to the language module's get(key, def).
     */
    public String __(String key, String def) {
        final LanguageClientModule languageModule=getModule(LanguageClientModule.class);
        return languageModule.get(key, def);
    }
    
    /**
     * The language module of this UI; its get methods translate keys.
     */
    public LanguageClientModule getLanguage() {
    	return getModule(LanguageClientModule.class);
    }
    
    public User getCurrentUser() {
    	return currentUser;
    }
    
    public UserLogin getCurrentUserLogin() {
    	return currentUserLogin;
    }
    
    public CoreServerInstance getCurrentCoreServer() {
    	return coreServer;
    }
    
    /**
     * The live model of the current core server, held by the base model module.
     */
    public CoreServerModel getCoreServerModel() {
    	return this.<BaseModelClientModule>getModule(BaseModelClientModule.class).getCoreModel();
    }
    
    public CoreServerRequestClientModule getUiRequestManager() {
    	return getModule(CoreServerRequestClientModule.class);
    }
    
    public DashboardClientModule getDashboardManager() {
    	return getModule(DashboardClientModule.class);
    }
    
    public void playAudio(Resource resource) {
    	this.<AudioClientModule>getModule(AudioClientModule.class).playAudio(resource);
    }
    
    /**
     * Tells the user when a reply refuses its request: with the reply's message, else the generic
     * one.
     */
    public void checkPermissibleReply(PermissibleReply reply) {
    	if (!reply.isAllowed()) {
    		openNotification(reply.getMessage() != null ? reply.getMessage() : __("com_evleren_panel_client_ClientApplication_NoPermissionNotification"));
    	}
    }
    
    /**
     * userLogin must not be null because its user is read at once. The fields are set before the
     * model group and then the view group are initialized, so they are already in place while
     * those groups load.
     */
    public void login( UserLogin userLogin, CoreServerInstance coreServer ) {
    	this.currentUserLogin = userLogin;
    	this.currentUser = userLogin.getUser();
    	this.coreServer = coreServer;
    	
    	initializeModule("com.evleren.panel.client.module.model");
    	
    	initializeModule("com.evleren.panel.client.module.view");
    }
    
    /**
     * Reverses login: the view group is unloaded first, then the model group.
     */
    public void logout() {
    	uninitializeModule("com.evleren.panel.client.module.view");
    	
    	uninitializeModule("com.evleren.panel.client.module.model");
    	
    	// Runs under the UI lock through access. The window set is copied first because
    	// removeWindow changes the live collection while the loop runs. NoticeDialog windows are
    	// left open.
    	access( new Runnable() {
			@Override
			public void run() {
		    	Set<Window> windows = new HashSet<Window>(getWindows());
		    	for (Window window : windows) {
		    		if( window instanceof NoticeDialog == false ) {
		    			ClientRootUI.this.removeWindow(window);
		    		}
		    	}
			}
		} );
		
		// These are cleared right after access is called, so the window removal may run before or
		// after they become null.
		currentUserLogin = null;
		currentUser = null;
		coreServer = null;
    }
    
    /**
     * Going through access lets this be called from threads other than the UI thread; after
     * shutdown it does nothing.
     */
    public void openErrorDialog( final String message, final Throwable e ) {
    	access( new Runnable() {
			public void run() {
				addWindow( new ErrorDialog( ClientRootUI.this, message, e ) );
			}
		} );
    }
    
    public void openNotification( final String notification ) {
    	logger.debug( "Opening notification: {}", notification );
    	access( new Runnable() {
			public void run() {
				addWindow( new NoticeDialog( ClientRootUI.this, notification ) );
			}
		} );
    }
    
    @Override
    public void detach() {
    	super.detach();
    	
		logger.debug("{}: Stopping client session", hashCode());
		
		try {
			// A failure here is logged so that the module groups below are still unloaded.
			getModule(CommunicationModule.class).removeEventListener("com.evleren.panel.update.shutdown", this);
		} catch (Exception e) {
			logger.error("Failed to remove server update shutdown event listener", e);
		}
		
		// Unloads in the reverse of load order: view, then model, then init.
		uninitializeModule("com.evleren.panel.client.module.view");
		
		uninitializeModule("com.evleren.panel.client.module.model");
		
		uninitializeModule("com.evleren.panel.client.module.init");
    }
    
    @Override
    public void handleEvent( com.evleren.panel.lib.communication.event.Event event ) {
    	// Only UpdateShutdownEvent is handled; other events are ignored. openNotification calls
    	// access again inside this access.
    	if( event instanceof UpdateShutdownEvent ) {
    		access( new Runnable() {
				public void run() {
					openNotification( __("com_evleren_panel_client_ClientApplication_UpdateNotification") );
				}
			} );
    	}
    }
    
    @Override
    public String toString() {
    	return "ClientRootUI@" + hashCode();
    }
    
    private class ClientErrorHandler implements com.vaadin.server.ErrorHandler {
    	
    	private static final long serialVersionUID = 1L;
    	
		@Override
		public void error(com.vaadin.server.ErrorEvent event) {
			// Logs the throwable, then shows it in an ErrorDialog under a fixed English message.
			logger.error("Uncaught UI Exception", event.getThrowable());
			openErrorDialog("Uncaught UI Exception", event.getThrowable());
		}
    }
    
    @Override
    public Future<Void> access(Runnable runnable) {
		// Returns null instead of a Future after shutdown, so callers cannot count on a non-null
		// result.
		if ( shutDown ) {
			return null;
		}
    	return super.access(runnable);
    }
    
    @Override
    public void accessSynchronously(Runnable runnable) throws UIDetachedException {
		if ( shutDown ) {
			return;
		}
    	super.accessSynchronously(runnable);
    }
    
    @Override
    public void setSession(VaadinSession session) {
    	// A null session means the UI is leaving its session. shutDown is set before delegating,
    	// so later access calls are dropped.
    	if( session == null ) {
    		logger.debug( "Session set to null. Logging out" );
    		shutDown = true;
    	}
    	super.setSession(session);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	
    	logger.debug( "Finalizing client session {}", hashCode() );
    }
}
