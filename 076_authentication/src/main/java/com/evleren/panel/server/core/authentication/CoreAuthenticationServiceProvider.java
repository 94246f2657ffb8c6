/*
 * Handles authentication requests for one core server, identified by the bundle property
 * com.evleren.panel.server.id. The injected services must be set before startup, which registers
 * this object as a listener for the server configuration model and as a request listener under a
 * name built from the server id. Requests are refused until modelRegistered has found this
 * server's instance in the configuration model. Logins are checked against the user configuration
 * and the license connection limit, then recorded on both the live User and the core server model.
 * Saved sessions are stored through the MyBatis mapper added when the database service is bound.
 */
package com.evleren.panel.server.core.authentication;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.service.CommunicationService;
import com.evleren.panel.lib.core.model.SavedUserSession;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.model.exception.CoreAuthenticationException;
import com.evleren.panel.lib.core.request.AuthenticationTokenReply;
import com.evleren.panel.lib.core.request.AuthenticationTokenRequest;
import com.evleren.panel.lib.core.request.UserLoginReply;
import com.evleren.panel.lib.core.request.UserLoginRequest;
import com.evleren.panel.lib.core.request.UserLogoutReply;
import com.evleren.panel.lib.core.request.UserLogoutRequest;
import com.evleren.panel.lib.core.request.UserSavedSessionCheckReply;
import com.evleren.panel.lib.core.request.UserSavedSessionCheckRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreAuthenticationServiceProvider implements RequestServer.RequestListener, IModelListener {
    private static final Logger logger = LoggerFactory.getLogger(CoreAuthenticationServiceProvider.class);
    
    /**
    * Set the following System property to define how long the
    * saved login sessions should be renewed for.
    *
    * Timeouts are defined in milliseconds.
    *
    * Default value is 604800000 (7 days)
    */
    private static final String RENEWED_EXPIRY_TIME_PROP_NAME = "com.evleren.panel.server.core.authentication.CoreAuthenticationServiceProvider.expiry.renwed";
    /**
     * 60 * 60 * 1000 * 24 * 7 = 604,800,000 ms. This fits in an int, so the int multiplication
     * does not overflow before widening to long.
     */
    private static final long RENEWED_EXPIRY_TIME_DEFAULT = 60 * 60 * 1000 * 24 * 7;
    /**
     * Long.getLong reads the system property once, when the class loads, and falls back to the
     * default when the property is absent or cannot be parsed as a long.
     */
    private static final long renewedExpirationTime = Long.getLong(RENEWED_EXPIRY_TIME_PROP_NAME, RENEWED_EXPIRY_TIME_DEFAULT);
    
    /**
    * Set the following System property to define how long the
    * saved temporary login sessions should be available for.
    *
    * Timeouts are defined in milliseconds.
    *
    * Default value is 3600000 (1 hour)
    */
    private static final String TEMPORARY_EXPIRY_TIME_PROP_NAME = "com.evleren.panel.server.core.authentication.CoreAuthenticationServiceProvider.expiry.temporary";
    /**
     * 60 * 1000 * 60 = 3,600,000 ms, one hour, as the comment above says.
     */
    private static final long TEMPORARY_EXPIRY_TIME_DEFAULT = 60 * 1000 * 60;
    private static final long temporaryExpirationTime = Long.getLong(TEMPORARY_EXPIRY_TIME_PROP_NAME, TEMPORARY_EXPIRY_TIME_DEFAULT);
    
    private RequestServer requestServer;
    private CommunicationService comm;
    
    /**
     * Set by modelRegistered and cleared by modelUnregistered; handlers reach user configurations
     * through coreModelService instead.
     */
    private ConfigurationModel mainServerConfigModel;    

    private CoreServerModelService coreModelService;
    private UserService userService;

    /**
     * Acts as the readiness gate for handleRequest. It is null until the configuration model is
     * registered and holds an instance whose id equals coreServerId, and it is null again after
     * that model is unregistered.
     */
    private CoreServerInstance coreServerInstance;

    /**
     * Read in startup and used in three places: the request listener name on register, the same
     * name on unregister, and the instance lookup in modelRegistered.
     */
    private String coreServerId;
    /**
     * May be null before binding or after unbinding. Every path that opens a SqlSession first
     * checks for null and replies with an error or skips saving.
     */
    private MybatisDatabaseService databaseService;

    /**
     * Must run after setRequestServer and setCommunicationService, because it dereferences both. A
     * missing server id aborts startup, but a failure to register either listener is only logged.
     */
    public void startup(ComponentContext componentContext) {
        logger.debug("Starting up");

        BundleContext bundleContext = componentContext.getBundleContext();
        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        // Registering here makes the transport call modelRegistered later; until then every
        // request gets an IllegalStateException reply.
        try {
            this.comm.getModelTransportConnection().addModelListener("com.evleren.panel.server.model.config", this);
        } catch (Exception e) {
            logger.error("Failed to get the core server instance from the main application", e);
        }

        try {
            // With a server id of "a1", the listener name is
            // "com.evleren.panel.server.core.auth-a1". The name in shutdown must be built the same
            // way for unregistering to match.
            this.requestServer.registerRequestListener("com.evleren.panel.server.core.auth-" + coreServerId, this);
        } catch (Exception e) {
            logger.error("Failed to register request listener", e);
        }
    }


    public void shutdown(ComponentContext componentContext) {
        logger.debug("Shutting down");

        try {
            this.requestServer.unregisterRequestListener("com.evleren.panel.server.core.auth-" + coreServerId);
        } catch (Exception e) {
            logger.error("Failed to unregister request listener");
        }
    }

    public void setRequestServer(RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    public void setCommunicationService(CommunicationService comm) {
        this.comm = comm;
    }

    public void bindCoreServerModelService(CoreServerModelService coreServerModelService) {
        this.coreModelService = coreServerModelService;
    }
    
    public void bindDatabaseService(MybatisDatabaseService ds) {
        logger.debug("Binding database service");
        databaseService = ds;
        // The mapper is added at bind time so that sessions opened later by saveLogin and the
        // saved-session check can call getMapper(SavedUserSessionMapper.class).
        ds.addMapper(SavedUserSessionMapper.class);
    }
    
    public void unbindDatabaseService(MybatisDatabaseService ds) {
        logger.debug("Unbinding database service");
        databaseService = null;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

	@Override
	public Reply handleRequest(Request request) {
		// Without the instance, the service has not finished starting, so the request is answered
		// with an error reply instead of being dispatched.
		if (this.coreServerInstance == null) {
			logger.error("Couldn't handle authentication request; no core server instance available: {}", request);
			return new Reply(new IllegalStateException("The authentication service did not start up correctly. Please contact your administrator."));
		}
		
		// Dispatch is by the runtime type of the request. A request matching none of the four
		// types is logged and answered with null.
		if (request instanceof UserLoginRequest)
			return handle((UserLoginRequest)request);
		if (request instanceof UserLogoutRequest)
			return handle((UserLogoutRequest)request);
		if (request instanceof UserSavedSessionCheckRequest)
			return handle((UserSavedSessionCheckRequest)request);
		if (request instanceof AuthenticationTokenRequest)
			return handle((AuthenticationTokenRequest)request);
		
		logger.error("Request was of invalid type");
		
		return null;
	}
	
	private CoreServerConfigurationModel getConfigModel() {
        return this.coreModelService.getCoreServerConfigurationModel();
    }

    /**
     * Synchronized on this object, so it is serialized with the logout handler and with the locked
     * block in the saved-session check. This keeps the connection count used by checkConnections
     * from changing between the check and the new login being added.
     */
    private synchronized Reply handle(UserLoginRequest userLoginRequest) {
        logger.debug("Handling client login request username={} ip={} port={}",
                     new Object[] { userLoginRequest.getUserName(), userLoginRequest.getIp(), userLoginRequest.getPort() });

        // Runs the license connection-limit check before any credential check. A full server
        // therefore rejects even bad credentials with the limit message, and any exception thrown
        // inside the try becomes the reply's error.
        try {
            // check if the system has exceeded the number of allowed user logins
            checkConnections(coreModelService);

            // check if the user exists, has the correct password, is enabled
            UserConfiguration uc = getConfigModel().getUsers().get("username", userLoginRequest.getUserName());

            // A missing user and a wrong password get the same reply message, so the client cannot
            // tell which one failed; only the server log names the cause.
            if (uc == null) {
                logger.error("Login failed: username does not exist: {}", userLoginRequest.getUserName());
                return new UserLoginReply(new CoreAuthenticationException("Invalid username/password"));
            }

            if (!Utilities.passwordMatches(userLoginRequest.getPassword(), uc.getPassword())) {
                logger.error("Login failed: password is incorrect: {}", userLoginRequest.getUserName());
                return new UserLoginReply(new CoreAuthenticationException("Invalid username/password"));
            }

            if (!uc.isEnabled()) {
                logger.error("Login failed: user is disabled: {}", userLoginRequest.getUserName());
                return new UserLoginReply(new CoreAuthenticationException("The user " + userLoginRequest.getUserName() + " is disabled."));
            }        

            // The configuration entry was checked above; this looks up the live User object, whose
            // own enabled flag loginUser checks again.
            User user = userService.getByUsername(userLoginRequest.getUserName());
            // A saved session is attached only when the request asked for one and it could be
            // stored; otherwise the login goes ahead without one.
            SavedUserSession sus = getSavedUserSession(userLoginRequest, user, userService, databaseService).orElse(null);
            
            //all checks passed, log user in
            UserLogin userLogin = loginUser(coreModelService, user, userLoginRequest.getIp(), userLoginRequest.getPort(), userLoginRequest.getId(), sus);

            return new UserLoginReply(userLogin);
        } catch (Exception e) {
            return new UserLoginReply(e);
        }
    }
    
    /**
     * Creates a renewable saved session whose identifier is the client-supplied saved session id,
     * expiring renewedExpirationTime from now. Any failure, including a database error, is logged
     * and swallowed, returning empty so that it does not block the login.
     */
    protected static Optional<SavedUserSession> getSavedUserSession(UserLoginRequest userLoginRequest, User user, UserService userService, MybatisDatabaseService databaseService) {
        if (userLoginRequest.getSavedSessionId() != null) {
            if (databaseService != null) {
                try {
                    //check if a saved session was requested
                    Date expiry = new Date(System.currentTimeMillis() + renewedExpirationTime);
                    SavedUserSession sus = saveLogin(user, userLoginRequest.getSavedSessionId(), expiry, true, databaseService);
                    
                    return Optional.ofNullable(sus);
                }
                catch (Throwable e) {
                    logger.error("Failed to save the login session", e);
                }
            }
        }
        
        return Optional.empty();
    }

    /**
     * Undoes loginUser: the login is found by id in the core server model, then removed from that
     * model and from the User it belongs to. Both lookups must succeed before anything is removed.
     */
    private synchronized Reply handle(UserLogoutRequest userLogoutRequest) {
        // look of the user login with the specified id
        UserLogin ul = this.coreModelService.getCoreServerModel().getUserLogins().get("id", userLogoutRequest.getUserLoginId());

        if (ul == null) {
            logger.error("Logout failed: Failed to locate user login");
            return new UserLogoutReply(new CoreAuthenticationException("Failed to locate user login"));
        }

        // The User is fetched again through the user service by the id held on the login, instead
        // of using the User object stored on the login.
        User user = userService.getById(ul.getUser().getId());

        if (user == null) {
            logger.error("Logout failed: Failed to locate user");
            return new UserLogoutReply(new CoreAuthenticationException("Failed to locate user"));
        }

        logger.debug("Handling client logout request username={} ip={} port={}", user.getUserName(), ul.getIp(), ul.getPort());

        logger.debug("Logging client out {}", ul);

        this.coreModelService.getCoreServerModel().removeUserLogin(ul);

        // remove the reference to the user login from the user object
        user.removeUserLogin(ul);

        return new UserLogoutReply();
    }

    /**
     * Logs a user in from a stored session identifier. Only the loginUser call takes the monitor,
     * so the database reads and writes run outside the lock. The SqlSession is closed in the
     * finally block on every return path.
     */
    private Reply handle(UserSavedSessionCheckRequest userSavedSessionCheckRequest) {
        String sessionIdentifier = userSavedSessionCheckRequest.getSessionIdentifier();
        
        logger.debug("Attempting to log user in based on saved session id: {}", sessionIdentifier);
        
        if ( databaseService == null ) {
            return new UserSavedSessionCheckReply(new IllegalStateException("No database service is available to load saved sessions from."));
        }
        
        SqlSession sqlSession = databaseService.openSession();
        try {
            SavedUserSessionMapper susMapper = sqlSession.getMapper(SavedUserSessionMapper.class);

            SavedUserSession sus = susMapper.getSessionByIdentifier(sessionIdentifier);
            logger.debug("Database returned: {}", sus);
            
            if (sus == null) {
                return new UserSavedSessionCheckReply(new InvalidParameterException("The specified session identifier does not exist."));
            }
            
            String userIdentifier = sus.getUserIdentifier();
            
            // Only CoreAuthenticationException is turned into a reply here; other exceptions
            // thrown by the user service or the mapper leave the method, after the finally block
            // closes the session.
            try {
                // check the connection limit, then that the user exists
                checkConnections(coreModelService);
                
                User user = this.userService.getByConfigurationId(userIdentifier);
                
                if (user == null) {
                    return new UserSavedSessionCheckReply(new IllegalArgumentException("User does not exist."));
                }
                
                //all checks passed, log user in

                SavedUserSession nuSus = null;
                // Only sessions created through a login request (renewExpiry true) get their
                // expiry pushed forward and are attached to the new login. Sessions from
                // authentication tokens are stored with renewExpiry false, so nuSus stays null and
                // the resulting login carries no saved session.
                if ( sus.isRenewExpiry() ) {
                    //update session expiry
                    Date expiry = new Date(System.currentTimeMillis() + renewedExpirationTime);
                    // The new expiry is written to the database and also to the in-memory copy, so
                    // the reply and the stored row agree.
                    susMapper.updateSessionExpiry(sessionIdentifier, expiry);
                    sus.setExpiry(expiry);
                    nuSus = sus;
                    
                    logger.debug("Setting saved session on user login sessionIdetifier:{} username:{} expiry:{}",sus.getSessionIdentifier(), user.getUserName(), sus.getExpiry());                    
                }
                
                UserLogin userLogin;
                synchronized (this) {
                    // The session identifier is passed in as the login request id, because this
                    // request carries no separate id of its own.
                    userLogin = loginUser(coreModelService, user, userSavedSessionCheckRequest.getIp(), userSavedSessionCheckRequest.getPort(), sessionIdentifier, nuSus);
                }

                return new UserSavedSessionCheckReply(userLogin);
            } catch (CoreAuthenticationException e) {
                return new UserSavedSessionCheckReply(e);
            }
        }
        finally {
            sqlSession.close();
        }
    }
    
    /**
     * Checks credentials the same way as the login handler, but creates no login and does not
     * check the connection limit. On success it stores a non-renewable saved session under a
     * random UUID, expiring temporaryExpirationTime (one hour by default) from now, and returns
     * it.
     */
    private AuthenticationTokenReply handle(AuthenticationTokenRequest authenticationTokenRequest) {
        logger.debug("Handling AuthenticationTokenRequest username:{}", authenticationTokenRequest.getUsername());
        
        // check if the user exists, has the correct password, is enabled
        UserConfiguration uc = getConfigModel().getUsers().get("username", authenticationTokenRequest.getUsername());

        if (uc == null) {
            logger.error("Pre-authentication failed: username does not exist: {}", authenticationTokenRequest.getUsername());
            return new AuthenticationTokenReply(new CoreAuthenticationException("Invalid username/password"));
        }

        if (!Utilities.passwordMatches(authenticationTokenRequest.getPassword(), uc.getPassword())) {
            logger.error("Pre-authentication failed: password is incorrect: {}", authenticationTokenRequest.getUsername());
            return new AuthenticationTokenReply(new CoreAuthenticationException("Invalid username/password"));
        }

        if (!uc.isEnabled()) {
            logger.error("Pre-authentication failed: user is disabled: {}", authenticationTokenRequest.getUsername());
            return new AuthenticationTokenReply(new CoreAuthenticationException("The user " + authenticationTokenRequest.getUsername() + " is disabled."));
        }
        
        // Checked after the credentials so that bad credentials are reported first. Without a
        // database the token could not be persisted, so the request fails instead of returning an
        // unusable session.
        if ( this.databaseService == null ) {
            //if the database service is not available, then the saved login session cannot be stored
            //if so, then report an error and return
            logger.error("No database service found to save login session");
            
            return new AuthenticationTokenReply(new IllegalStateException("No database service found to save login session"));
        }

        User user = userService.getByUsername(authenticationTokenRequest.getUsername());
        
        if ( user == null ) {
            logger.error("No live user found with username {}", authenticationTokenRequest.getUsername());
            
            return new AuthenticationTokenReply(new IllegalStateException("No live user found with username " + authenticationTokenRequest.getUsername()));
        }
        
        Date expiry = new Date(System.currentTimeMillis() + temporaryExpirationTime);
        
        try {
        	String savedSessionId = UUID.randomUUID().toString();
            SavedUserSession sus = saveLogin(user, savedSessionId, expiry, false, databaseService);
            
            return new AuthenticationTokenReply(sus);
        } catch (Throwable e) {
            logger.error("Failed to save the login session", e);
            // Every failure from saveLogin, including errors, is wrapped in an
            // IllegalStateException so that the reply carries it instead of the exception leaving
            // the handler.
            return new AuthenticationTokenReply(new IllegalStateException(e));
        }
    }
    
    protected static void checkConnections(CoreServerModelService coreModelService) throws CoreAuthenticationException {
        // check if the number of user logins exceeds the allowed number of user logins
        CoreServerLicenseModel csLicenseModel = coreModelService.getCoreServerLicenseModel();

        // Passes only when license info exists and the limit is either -1 (unlimited) or above the
        // current login count. For example, with a limit of 5, four existing logins pass and five
        // throw. Missing license info also throws.
        if (csLicenseModel.getLicenseInfo() != null && (csLicenseModel.getLicenseInfo().getClientConnections() == -1
                || coreModelService.getCoreServerModel().getUserLogins().values().size() < csLicenseModel.getLicenseInfo().getClientConnections())) {
            return;
        }

        // no license info, or the system has exceeded the number of allowed user logins
        logger.error("Login failed: The system has exceed the allowed number of user logins.");
        throw new CoreAuthenticationException("The system has exceeded the allowed number of user logins");
    }
    
    /**
     * Shared by the password login and the saved-session login; both callers hold the monitor
     * while calling it. The login is added to the User and to the core server model, the two
     * places the logout handler removes it from.
     */
    protected static UserLogin loginUser(CoreServerModelService coreModelService, User user, String ip, int port, String id, SavedUserSession savedUserSession)
            throws CoreAuthenticationException {
        // check if the user is enabled
        if (!user.isEnabled()) {
            logger.error("Login failed: User is disabled");
            throw new CoreAuthenticationException("User is disabled");
        }

        // create a new user login
        UserLogin ul = new UserLogin();
        ul.setUser(user);
        ul.setIp(ip);
        ul.setPort(port);
        // The connection time is taken from the server clock when the login is created, not from
        // the request.
        ul.setTimeConnected(System.currentTimeMillis());
        ul.setUserLoginRequestId(id);
        ul.setSavedUserSession(savedUserSession);

        logger.debug("Logging client in {}", ul);

        // record user login in the user mode
        user.addUserLogin(ul);

        // record user login in the core model
        coreModelService.getCoreServerModel().addUserLogin(ul);

        return ul;
    }
    
    /**
     * Stores the user's configuration id as the session's user identifier. That is the key the
     * saved-session check resolves through userService.getByConfigurationId. Exceptions from the
     * database propagate to the caller; the SqlSession is still closed.
     */
    protected static SavedUserSession saveLogin(User user, String sessionIdentifier, Date expiry, boolean renewExpiry, MybatisDatabaseService databaseService) {
        SavedUserSession sus = new SavedUserSession();
        sus.setSessionIdentifier(sessionIdentifier);
        sus.setUserIdentifier(user.getConfigurationId());
        sus.setExpiry(expiry);
        sus.setRenewExpiry(renewExpiry);
        
        logger.debug("Creating saved session identifier:{} username:{} expiry:{} renewExpiry:{}",sus.getSessionIdentifier(), user, expiry, renewExpiry);
                
        SqlSession sqlsession = databaseService.openSession();
        try {
            SavedUserSessionMapper susMapper = sqlsession.getMapper(SavedUserSessionMapper.class);
            
            susMapper.addSession(sus);
            
            return sus;
        }
        finally {
            sqlsession.close();
        }
    }

    @Override
    public void modelRegistered(Model model) {
        // The listener was registered only for the server configuration model, so the model is
        // cast to ConfigurationModel without a type check.
        this.mainServerConfigModel = (ConfigurationModel) model;

        // If no instance has this server's id, the field stays null and handleRequest keeps
        // refusing requests.
        this.coreServerInstance = this.mainServerConfigModel.getCoreServerInstances().get("id", coreServerId);
    }

    @Override
    public void modelUnregistered(Model model) {
        // Clearing the instance sends handleRequest back to rejecting every request until the
        // model is registered again.
        this.coreServerInstance = null;
        this.mainServerConfigModel = null;
    }

    @Override
    public void handleAction(Action action) {
        // This listener takes no model actions; any action that reaches it throws.
        throw new UnsupportedOperationException();
    }
}
