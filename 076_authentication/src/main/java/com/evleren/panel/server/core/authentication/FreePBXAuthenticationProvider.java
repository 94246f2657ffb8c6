/*
 * Authenticates panel users and admins by posting their credentials to each configured FreePBX
 * server over REST, and answers requests that arrive through the request server. The component
 * first gets its services through the setters, and then startup registers it as a request
 * listener, caches the Asterisk configuration model and builds the REST client. For a user login,
 * local checks on the user's configuration come first, then the remote check, and then a login is
 * built from the stored user and any saved session. An admin login only needs the remote admin
 * check to succeed. Any failure is returned inside the reply rather than thrown to the caller.
 */
package com.evleren.panel.server.core.authentication;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.core.model.SavedUserSession;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.model.exception.CoreAuthenticationException;
import com.evleren.panel.lib.core.request.AdminLoginReply;
import com.evleren.panel.lib.core.request.AdminLoginRequest;
import com.evleren.panel.lib.core.request.UserLoginReply;
import com.evleren.panel.lib.core.request.UserLoginRequest;
import com.evleren.panel.server.core.asterisk.service.AsteriskConfigurationService;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.UserService;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreePBXAuthenticationProvider implements RequestServer.RequestListener {
    private static final Logger logger = LoggerFactory.getLogger(FreePBXAuthenticationProvider.class);

    private static final String CHECK_AUTH_PATH = "/admin/ajax.php?module=cxpanel&command=checkAuth";
    private static final String CHECK_ADMIN_AUTH_PATH = "/admin/ajax.php?module=cxpanel&command=checkAuthAdmin";

    /**
     * Integer.getInteger falls back to 80 when the system property is missing or is not a valid
     * integer.
     */
    private static final Integer REST_PORT = Integer.getInteger("com.evleren.panel.freepbx.auth.port", 80);
    private static final String REST_PROTOCOL = System.getProperty("com.evleren.panel.freepbx.auth.protocol",
                    "http");

    /* services */
    private AsteriskConfigurationService asteriskConfigService;
    private MybatisDatabaseService databaseService;
    private CoreServerModelService coreModelService;
    private RequestServer requestServer;
    private UserService userService;

    /* models */
    private AsteriskConfigurationModel asteriskConfigModel;

    /**
     * Built once by setupRestClient and shared by every postAuth call; it stays null if the SSL
     * context cannot be created.
     */
    private Client client;

    /**
     * Read from the bundle context at startup and used to make the listener name unique for each
     * server.
     */
    private String coreServerId;

    /**
     * The setters must run before this, since requestServer and asteriskConfigService are used
     * here without null checks.
     */
    public void startup(final ComponentContext context) {
        logger.debug("Starting up");

        final BundleContext bundleContext = context.getBundleContext();

        coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        if (coreServerId == null) {
            throw new IllegalArgumentException("No server id provided.");
        }

        try {
            // A registration failure is only logged, so startup still goes on to cache the model
            // and build the client.
            requestServer.registerRequestListener(
                    "com.evleren.panel.server.core.freepbx.auth-" + coreServerId, this);
        }
        catch (final Exception e) {
            logger.error("Failed to register request listener", e);
        }

        // Taken once here; postAuth reads the PBX server list from this cached model on every
        // login.
        asteriskConfigModel = asteriskConfigService.getAsteriskConfigurationModel();

        setupRestClient();
    }

    private void setupRestClient() {
        try {
            // If getInstance or init fails, the error is logged and client keeps its old value, so
            // a later postAuth on each server fails and is caught there.
            final SSLContext ctx = SSLContext.getInstance("SSL");
            // default trust managers: server certificates are verified
            ctx.init(null, null, new SecureRandom());
            final ClientConfig config = new ClientConfig();
            // Lets the client write UserAuth bodies as JSON and read replies into AuthResponse.
            config.register(JacksonJsonProvider.class);
            client = ClientBuilder.newBuilder().
                            sslContext(ctx).withConfig(config).build();
        }
        catch (final NoSuchAlgorithmException e) {
            logger.error("Failed to get SSL context: ", e);
        }
        catch (final KeyManagementException e) {
            logger.error("Failed to init SSL context: ", e);
        }

    }

    public void setAsteriskConfigurationService(final AsteriskConfigurationService service) {
        asteriskConfigService = service;
    }

    public void setDatabaseService(final MybatisDatabaseService service) {
        databaseService = service;
    }

    public void setRequestServer(final RequestServer requestServer) {
        this.requestServer = requestServer;
    }

    public void setUserService(final UserService userService) {
        this.userService = userService;
    }

    public void setCoreServerModelService(final CoreServerModelService service) {
        coreModelService = service;
    }

    @Override
    public Reply handleRequest(final Request request) {
        // Dispatches on the concrete request type; any other type is rejected with an exception,
        // not a reply.
        if (request instanceof UserLoginRequest) {
            return handle((UserLoginRequest)request);
        }
        else if (request instanceof AdminLoginRequest) {
            return handle((AdminLoginRequest) request);
        }
        else {
            throw new UnsupportedOperationException("Request type: " + request.getClass() + " is unsupported.");
        }
    }

    private UserLoginReply handle(final UserLoginRequest request) {
        logger.debug("Handling client login request username={} ip={} port={}", request.getUserName(),
                request.getIp(), request.getPort());

        try {
            CoreAuthenticationServiceProvider.checkConnections(coreModelService);

            // Looks the user up by the "username" key in the core server configuration before any
            // network call, so unknown or disabled users never reach FreePBX.
            final UserConfiguration config = coreModelService.getCoreServerConfigurationModel().getUsers()
                            .get("username", request.getUserName());
            if (config == null) {
                logger.warn("Login failed: username does not exist: {}", request.getUserName());
                // Gives the same message as a wrong password, so the reply does not reveal whether
                // the username exists.
                return new UserLoginReply(
                        new CoreAuthenticationException("Invalid username/password"));
            }
            if (!config.isEnabled()) {
                logger.warn("Login failed: user is disabled: {}", request.getUserName());
                return new UserLoginReply(
                        new CoreAuthenticationException("The user " + request.getUserName() + " is disabled."));
            }

            // Returns normally only if some PBX accepted the credentials; otherwise it throws, and
            // the catch below turns that into a failed reply.
            postAuth(request.getUserName(), request.getPassword(), CHECK_AUTH_PATH);

            final User user = userService.getByUsername(request.getUserName());

            final SavedUserSession savedUserSession = CoreAuthenticationServiceProvider
                    .getSavedUserSession(request, user, userService, databaseService).orElse(null);

            final UserLogin login = CoreAuthenticationServiceProvider.loginUser(
                    coreModelService, user, request.getIp(), request.getPort(), request.getId(), savedUserSession);

            return new UserLoginReply(login);
        }
        catch (final Exception e) {
            logger.info("Exception sending auth to freepbx: ", e);
            return new UserLoginReply(e);
        }
    }

    private AdminLoginReply handle(final AdminLoginRequest request) {
        logger.debug("Handling admin login request username={} ip={} port={}", request.getUserName(),
                request.getIp(), request.getPort());

        try {
            // Unlike a user login, no local user configuration is checked; the admin command path
            // alone decides.
            postAuth(request.getUserName(), request.getPassword(), CHECK_ADMIN_AUTH_PATH);
            // no exception thrown, admin is logged in
            return new AdminLoginReply(true);
        }
        catch (final Exception e) {
            logger.info("Exception sending auth to freepbx: ", e);
            return new AdminLoginReply(e);
        }
    }

    /**
     * Tries the servers in list order and stops at the first that answers a status of "true",
     * compared without case. With an empty server list it throws at once.
     */
    private void postAuth(final String username, final String password, final String path)
            throws CoreAuthenticationException {
        // always move through the FreePBX servers
        // once one reports a status of "true" we're successfully logged in
        // if all attempts fail, login fails
        for (final AsteriskPbxServerConfiguration pbx : asteriskConfigModel.getPbxServers()) {
            try {
                final String URI = REST_PROTOCOL + "://" + pbx.getHost() + ":" + REST_PORT + path;
                final Response response = client.target(URI).request("application/json").post(
                        Entity.entity(new UserAuth(username, password), "application/json"));
                final AuthResponse authResponse = response.readEntity(AuthResponse.class);

                // non-success status included in message body
                if (authResponse.getStatus().equalsIgnoreCase("true")) {
                    // success
                    logger.info("Successfully authenticated user: {} against: {}", username, pbx.getHost());
                    return;
                }
            } catch (final Exception e) {
                logger.info("Failed to authenticate user: {} against: {}", username, pbx.getHost(), e);
            }
        }
        // Reached only when no server reported success.
        throw new CoreAuthenticationException("Invalid username/password");
    }

    @Override
    public void handleAction(final Action action) {
        throw new UnsupportedOperationException("Actions are unsupported.");
    }
}
