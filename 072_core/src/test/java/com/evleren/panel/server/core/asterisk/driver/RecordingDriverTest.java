/*
 * Runs private RecordingDriver methods by reflection against a real MyBatis database service and
 * recording service, both started on folders in a temporary directory. The real recording service
 * is put into the answers so the started AsteriskManager uses it instead of a proxy. Setup starts
 * the database, then the recording service, then the manager, and teardown stops them in reverse
 * order. The CDR test adds two in-memory HSQLDB cdr databases to the driver's live map and
 * searches them for a call.
 */
package com.evleren.panel.server.core.asterisk.driver;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.server.core.asterisk.AsteriskManager;
import com.evleren.panel.server.core.asterisk.StartedAsteriskManager;
import com.evleren.panel.server.core.database.impl.MybatisDatabaseServiceProvider;
import com.evleren.panel.server.core.recording.impl.RecordingServiceProvider;
import com.evleren.panel.server.core.recording.service.RecordingService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class RecordingDriverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MybatisDatabaseServiceProvider database = new MybatisDatabaseServiceProvider();
    private final RecordingServiceProvider recordings = new RecordingServiceProvider();
    private final Map<Class<?>, Object> answers = new HashMap<>();
    private AsteriskManager manager;

    @Before
    public void startup() throws Exception {
        // newFolder("modules", "framework") creates modules/framework, and getParent gives the
        // path of the modules folder.
        System.setProperty("com.evleren.panel.path.modules", folder.newFolder("modules", "framework").getParent());
        String configPath = folder.newFolder("config").getAbsolutePath();
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? configPath : "core1");
        ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
        database.startup(context);
        recordings.setDatabaseService(database);
        recordings.setRequestServer(StartedAsteriskManager.service(RequestServer.class, answers));
        recordings.setEventPublisher(StartedAsteriskManager.service(EventPublisher.class, answers));
        recordings.startup(context);
        // StartedAsteriskManager.service returns an entry that is already an instance as it is, so
        // the driver works with this real service.
        answers.put(RecordingService.class, recordings);
        manager = StartedAsteriskManager.start(folder.newFolder("asterisk"), answers);
    }

    @After
    public void shutdown() {
        manager.shutdown();
        recordings.shutdown();
        database.shutdown();
        // The property is cleared so it does not carry over to later tests in the same JVM.
        System.clearProperty("com.evleren.panel.path.modules");
    }

    /**
     * The timeout is 30000 ms, so the move fails the test if it loops or stalls.
     */
    @Test(timeout = 30000)
    public void movesEveryRecordingOfADirectoryLargerThanABatch() throws Exception {
        // One more than a batch of 1000.
        for (int i = 0; i < 1001; i++) {
            Recording recording = new Recording();
            recording.setpKey("agent" + i + ".wav");
            recording.setAgentIdentifier("agent");
            recording.setFileName("/rec/old/" + i + ".wav");
            recording.setDirectory("/rec/old");
            recordings.addRecording(recording);
        }
        Method update = RecordingDriver.class.getDeclaredMethod("updateAsteriskRecordingsDirectory",
                String.class, String.class, String.class, String.class, String.class);
        update.setAccessible(true);

        // The arguments are the old directory, the new directory, the base "/rec", the extension
        // "wav" and the agent identifier.
        update.invoke(manager.getAsteriskDriver().getRecordingDriver(), "/rec/old", "/rec/new", "/rec", "wav", "agent");

        // All 1001 must be in /rec/new, so the one record past the first 1000 has to be moved as
        // well.
        assertEquals(1001, recordings.getRecordingCountByField("directory", "/rec/new"));
    }

    @Test
    public void aMovedRecordingLinksToItsFileInTheNewDirectory() throws Exception {
        Recording recording = new Recording();
        recording.setpKey("agenta");
        recording.setAgentIdentifier("agent");
        recording.setFileName("/rec/old/a");
        recording.setDirectory("/rec/old");
        recordings.addRecording(recording);
        Method update = RecordingDriver.class.getDeclaredMethod("updateAsteriskRecordingsDirectory",
                String.class, String.class, String.class, String.class, String.class);
        update.setAccessible(true);

        // "/rec/old/a" moved to "/rec/new" under base "/rec" with extension "wav" gives
        // "new/a.wav": the path relative to the base, with ".wav" added.
        update.invoke(manager.getAsteriskDriver().getRecordingDriver(), "/rec/old", "/rec/new", "/rec", "wav", "agent");

        assertEquals("new/a.wav", recordings.getRecording("agenta").getTokenFilePath());
    }

    @Test
    public void findsTheCdrOfACallInAnyOfTheCdrDatabases() throws Exception {
        // The map is the driver's own, so putting into it registers the databases that getCdr
        // searches.
        Map<AsteriskPbxServerConfiguration, SqlSessionFactory> databases = manager.getAsteriskDriver().getCdrDriver().getPbxServerToSqlSessionFactoryMap();
        databases.put(new AsteriskPbxServerConfiguration("pbx1", "PBX 1", "host1", 5038, "admin", "secret"), cdrDatabase("recordingDriverCdr1"));
        databases.put(new AsteriskPbxServerConfiguration("pbx2", "PBX 2", "host2", 5038, "admin", "secret"), cdrDatabase("recordingDriverCdr2"));
        // The call is in the database that is searched last.
        try (SqlSession session = new ArrayList<>(databases.values()).get(1).openSession(true)) {
            session.getConnection().createStatement().execute(
                    "INSERT INTO cdr (calldate, src, dst, duration, uniqueid) VALUES (CURRENT_TIMESTAMP, '100', '200', 42, 'u1')");
        }
        Recording recording = new Recording();
        recording.setForeignKey("u1");
        recording.setBaseFileName("a.wav");
        Method getCdr = RecordingDriver.class.getDeclaredMethod("getCdr", Recording.class);
        getCdr.setAccessible(true);

        // getCdr is private and is reached by reflection. The call must find the row in the second
        // database.
        CDR cdr = (CDR) getCdr.invoke(manager.getAsteriskDriver().getRecordingDriver(), recording);

        assertEquals("200", cdr.getDst());
    }

    private static SqlSessionFactory cdrDatabase(String name) throws Exception {
        // Each name opens its own in-memory HSQLDB database, so the two cdr tables stay apart.
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:" + name, "SA", "")));
        configuration.addMapper(CDRMapper.class);
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        try (SqlSession session = factory.openSession(true)) {
            // The columns match the CDR properties, plus recordingfile, which CDR has no property
            // for.
            session.getConnection().createStatement().execute("CREATE TABLE cdr (calldate TIMESTAMP, clid VARCHAR(80),"
                    + " src VARCHAR(80), dst VARCHAR(80), dcontext VARCHAR(80), channel VARCHAR(80), dstchannel VARCHAR(80),"
                    + " lastapp VARCHAR(80), lastdata VARCHAR(80), duration INT, billsec INT, disposition VARCHAR(45),"
                    + " amaflags INT, accountcode VARCHAR(20), uniqueid VARCHAR(32), userfield VARCHAR(255), recordingfile VARCHAR(255))");
        }
        return factory;
    }
}
