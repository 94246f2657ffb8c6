/*
 * Starts a MyBatis database service on migration scripts copied into a temporary modules folder.
 * It also starts an embedded ActiveMQ broker with two CommunicationManagers, one acting as the
 * main server and one as core server core1. CoreAuthenticationServiceProvider is wired to the core
 * side. Setup runs in a fixed order: database, broker and managers, provider, then publishing the
 * main configuration model and fetching it back. The tests cover storing a saved login, refusing
 * an unknown saved session, and password checks against salted and legacy hashes. Teardown stops
 * the managers, the broker and the database, then clears the modules property.
 */
package com.evleren.panel.server.core.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.core.model.SavedUserSession;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.AuthenticationTokenRequest;
import com.evleren.panel.lib.core.request.UserSavedSessionCheckReply;
import com.evleren.panel.lib.core.request.UserSavedSessionCheckRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;
import com.evleren.panel.server.core.model.CoreServerModelService;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.Date;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.ibatis.session.SqlSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class CoreAuthenticationServiceProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets a fresh database
     * service, provider and broker.
     */
    private final MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();
    private final CoreAuthenticationServiceProvider provider = new CoreAuthenticationServiceProvider();
    private final BrokerService broker = new BrokerService();
    private CommunicationManager main;
    private CommunicationManager core;

    @Before
    public void startup() throws Exception {
        // The shipped changelog and saved session migrations, laid out as the program's modules.
        Path modules = folder.newFolder("modules").toPath();
        // Each script lands in a module's install/database folder under its own file name, as copy
        // lays it out.
        copy("/install/database/20140101000000_create_changelog.sql", modules.resolve("framework/database/install/database"));
        copy("/install/database/20140101000200_create_saved_user_session.sql", modules.resolve("authentication/install/database"));
        // Set before database.startup so the service starts with the copied scripts under the path
        // in effect; teardown clears it again so later tests do not inherit it.
        System.setProperty("com.evleren.panel.path.modules", modules.toString());
        String configPath = folder.newFolder("config").getAbsolutePath();
        // One context serves both the database and the provider: its bundle context answers the
        // config path key with the temporary config folder and every other lookup with "core1".
        ComponentContext context = context(configPath);
        database.startup(context);

        // The main server publishes its configuration model on 046; the provider gets it through the
        // core's communication service on the same broker.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 asks the system for a free port; the actual port can only be read from the
        // connector URI after the broker has started.
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        int port = connector.getConnectUri().getPort();
        main = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port, "com.evleren.panel.server", IJMSConnection.Type.SERVER, "");
        core = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1", port, "com.evleren.panel.server.core-core1", IJMSConnection.Type.CORE_SERVER, "");
        main.start();
        core.start();
        // The instance initializer sets the inherited manager field, so the provider's
        // communication goes through the core-side manager.
        provider.setCommunicationService(new AbstractCommunicationService() {
            {
                manager = core;
            }
        });
        // Every RequestServer method returns null.
        provider.setRequestServer(proxy(RequestServer.class));
        provider.bindDatabaseService(database);
        // Startup comes after the communication service, request server and database are set, so
        // the provider has all of them when it starts.
        provider.startup(context);
        ConfigurationModel model = new ConfigurationModel(0, 0, null, "localhost", 0, true, false, false, false, false);
        // The instance id "core1" is the same value the bundle context proxy returns for other
        // lookups, so the provider can find its own instance in the main model.
        model.addCoreServerInstance(new CoreServerInstance("core1", "core1", "Core", configPath, configPath));
        // Registered on the main side under the key the core side fetches next.
        main.getModelTransportManager().registerModel("com.evleren.panel.server.model.config", model);
        // Listeners of a key are told in the order they were added, so the provider has it once this returns.
        core.getModelTransportConnection().getModelSync("com.evleren.panel.server.model.config", 10000);
    }

    @After
    public void shutdown() throws Exception {
        // Reverse of the start order: the managers stop before the broker they connect through,
        // and the database closes last.
        core.stop();
        main.stop();
        broker.stop();
        database.shutdown();
        System.clearProperty("com.evleren.panel.path.modules");
    }

    @Test
    public void savedLoginIsStoredAndUnknownSessionIsRefused() {
        User user = new User("live1");
        user.setConfigurationId("user1");
        Date expiry = new Date(System.currentTimeMillis() + 60000);
        // saveLogin is static and writes through the database service it is given; the true flag
        // comes back as renew-expiry when read below.
        CoreAuthenticationServiceProvider.saveLogin(user, "session1", expiry, true, database);

        SqlSession session = database.openSession();
        // try/finally closes the session even if a lookup or assertion fails.
        try {
            SavedUserSession stored = session.getMapper(SavedUserSessionMapper.class).getSessionByIdentifier("session1");
            assertEquals("user1", stored.getUserIdentifier());
            assertTrue(stored.isRenewExpiry());
            // Comparing milliseconds checks that the stored expiry keeps full precision, not just
            // the same second.
            assertEquals(expiry.getTime(), stored.getExpiry().getTime());
        } finally {
            session.close();
        }

        // Refused for the unknown session, not for a missing core server instance of the main model.
        UserSavedSessionCheckReply reply = (UserSavedSessionCheckReply) provider.handleRequest(
                new UserSavedSessionCheckRequest("127.0.0.1", 5000, "unknown"));
        // An unknown session gives no login id, and the failure travels inside the reply as an
        // InvalidParameterException instead of being thrown.
        assertNull(reply.getUserLoginId());
        assertTrue(reply.getException() instanceof InvalidParameterException);
    }

    @Test
    public void saltedAndLegacyStoredPasswordsAreChecked() {
        // One user per hash form, both set to the password "secret", so the same inputs exercise
        // both checks.
        CoreServerConfigurationModel config = new CoreServerConfigurationModel("core1");
        config.addUser(new UserConfiguration("user1", "salted", Utilities.hashPassword("secret")));
        config.addUser(new UserConfiguration("user2", "legacy", Utilities.sha1HashString("secret")));
        // Bound after startup; every method of this model service proxy returns the same
        // configuration.
        provider.bindCoreServerModelService((CoreServerModelService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CoreServerModelService.class }, (proxy, method, args) -> config));
        for (String name : new String[] { "salted", "legacy" }) {
            // The right password passes the password check and is refused only because the user is disabled.
            assertEquals("The user " + name + " is disabled.", provider.handleRequest(new AuthenticationTokenRequest(name, "secret")).getException().getMessage());
            // A wrong password gets the same message for both hash forms, so a user with an
            // unknown password is told nothing about how it is stored.
            assertEquals("Invalid username/password", provider.handleRequest(new AuthenticationTokenRequest(name, "wrong")).getException().getMessage());
        }
    }

    /**
     * Copies a classpath resource into dir under its last path segment. For example,
     * "/install/database/20140101000000_create_changelog.sql" becomes
     * dir/20140101000000_create_changelog.sql. The folders are created first.
     */
    private static void copy(String resource, Path dir) throws Exception {
        Files.createDirectories(dir);
        try (InputStream in = CoreAuthenticationServiceProviderTest.class.getResourceAsStream(resource)) {
            Files.copy(in, dir.resolve(resource.substring(resource.lastIndexOf('/') + 1)));
        }
    }

    /**
     * Every ComponentContext method returns the bundle context, which looks at the first argument:
     * the config path key gets configPath, and anything else gets "core1".
     */
    private static ComponentContext context(String configPath) {
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(CoreAuthenticationServiceProviderTest.class.getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? configPath : "core1");
        return (ComponentContext) Proxy.newProxyInstance(CoreAuthenticationServiceProviderTest.class.getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type) {
        // Every method of the returned proxy answers null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> null);
    }
}
