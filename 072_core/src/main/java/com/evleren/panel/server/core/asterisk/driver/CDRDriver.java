/*
 * Keeps one MyBatis SqlSessionFactory per Asterisk PBX server configuration for its CDR database,
 * and tells registered CDRDriverListener objects when a factory is added or removed. The
 * constructor subscribes to the configuration model's pbxServer collection; an added server gets a
 * factory at once plus listeners on its five CDR connection fields, and a removed server loses
 * those listeners, any queued rebuild and its factory. A change to any of those fields drops the
 * current factory at once and queues a rebuild on the manager's task executor, where
 * pendingCDRConnectionTasks lets only the latest queued task per server install the new factory.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model to manage the CDR connections based on the configuration
 *
 */
public class CDRDriver {
    private static final Logger logger = LoggerFactory.getLogger(CDRDriver.class);

    /**
     * Read from a system property once at class load, so a new value takes effect only after a
     * restart.
     */
    private static final String PING_QUERY = System.getProperty(
            "com.evleren.panel.asterisk.cdr.db.ping.query", "/* ping */ SELECT 1");
    /**
     * Defaults to 600000 ms, so a pooled connection idle for more than ten minutes is pinged with
     * PING_QUERY before reuse.
     */
    private static final int PING_INTERVAL = Integer.getInteger(
            "com.evleren.panel.asterisk.cdr.db.ping.interval", 600000);

    private final AsteriskDriver asteriskDriver;
	private AsteriskConfigurationModel asteriskConfigurationModel;
	/**
	 * Written both by configuration listeners and by executor threads running rebuilds, and backed
	 * by a ConcurrentHashMap; the getter returns this live map itself.
	 */
	private Map<AsteriskPbxServerConfiguration, SqlSessionFactory> pbxServerToSqlSessionFactoryMap;
	private AsteriskPbxServerConfigurationListener asteriskPbxServerConfigurationListener;
	private AsteriskPbxServerConfigurationPropListener asteriskPbxServerConfigurationPropListener;
	/**
	 * Holds factories marked through markFactoryRecordingFileDisabled; an entry is dropped when
	 * its connection is removed, so a rebuilt factory for the same server starts unmarked.
	 */
	private final Set<SqlSessionFactory> noRecFileColumnFactories = new HashSet<SqlSessionFactory>();
	/**
	 * Latest queued connection rebuild per server; only that task may add the connection.
	 */
	private final Map<AsteriskPbxServerConfiguration, Runnable> pendingCDRConnectionTasks =
			new ConcurrentHashMap<AsteriskPbxServerConfiguration, Runnable>();

	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop iterates over
	 * its snapshot; adding the same listener twice keeps one entry.
	 */
	private Set<CDRDriverListener> listeners = new CopyOnWriteArraySet<CDRDriverListener>();

    /**
     * @param asteriskDriver the owning asterisk driver
     */
    public CDRDriver(AsteriskDriver asteriskDriver) {
        this.asteriskDriver = asteriskDriver;

        // The constructor builds no connections itself; factories appear only as servers are added
        // to the pbxServer collection after the subscription below.
        asteriskConfigurationModel = asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel();
        pbxServerToSqlSessionFactoryMap = new ConcurrentHashMap<AsteriskPbxServerConfiguration, SqlSessionFactory>();
        listeners = new CopyOnWriteArraySet<CDRDriverListener>();

        // One instance of each listener is shared by all servers, which lets removal detach
        // exactly the instance that was attached.
        asteriskPbxServerConfigurationListener = new AsteriskPbxServerConfigurationListener();
        asteriskPbxServerConfigurationPropListener = new AsteriskPbxServerConfigurationPropListener();
        //Attaching listener for new Asterisk PBX server configurations
        asteriskConfigurationModel.addCollectionChangeListener("pbxServer", asteriskPbxServerConfigurationListener);

    }

    /**
     * @return the pbxServerToSqlSessionFactoryMap
     */
    public Map<AsteriskPbxServerConfiguration, SqlSessionFactory> getPbxServerToSqlSessionFactoryMap() {
        return pbxServerToSqlSessionFactoryMap;
    }

    /**
     * A listener added here hears only of later additions and removals; factories already in the
     * map are not replayed to it.
     */
    public void addCDRDriverListener(CDRDriverListener listener) {
        this.listeners.add(listener);
    }

    public void removeCDRDriverListener(CDRDriverListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Builds the connection before attaching the property listeners, so if createSqlSessionFactory
     * throws, the exception leaves this method with no listeners attached for that server. A null
     * connection string is not a failure: the server gets listeners but no factory, and a later
     * CDR field edit queues the first build.
     */
    private void addAsteriskPbxServerConfiguration(AsteriskPbxServerConfiguration server) throws AsteriskDriverException {
        logger.debug("Adding asterisk pbx server configuration {}", server);

        addAsteriskPBXServerCDRConnection(server);

        server.addPropertyChangeListener("cdrName", asteriskPbxServerConfigurationPropListener);
        server.addPropertyChangeListener("cdrHost", asteriskPbxServerConfigurationPropListener);
        server.addPropertyChangeListener("cdrPort", asteriskPbxServerConfigurationPropListener);
        server.addPropertyChangeListener("cdrUsername", asteriskPbxServerConfigurationPropListener);
        server.addPropertyChangeListener("cdrPassword", asteriskPbxServerConfigurationPropListener);
    }

    private void removeAsteriskPbxServerConfiguration(AsteriskPbxServerConfiguration server) throws AsteriskDriverException {
        logger.debug("Removing asterisk pbx server configuration {}", server);

        server.removePropertyChangeListener("cdrName", asteriskPbxServerConfigurationPropListener);
        server.removePropertyChangeListener("cdrHost", asteriskPbxServerConfigurationPropListener);
        server.removePropertyChangeListener("cdrPort", asteriskPbxServerConfigurationPropListener);
        server.removePropertyChangeListener("cdrUsername", asteriskPbxServerConfigurationPropListener);
        server.removePropertyChangeListener("cdrPassword", asteriskPbxServerConfigurationPropListener);
        // Dropping the pending task makes a queued rebuild that has not yet reached its check exit
        // without adding a connection for this removed server.
        pendingCDRConnectionTasks.remove(server);

        // A server with no connection string, or one whose rebuild is still queued, has no entry,
        // so there is nothing to close.
        if(pbxServerToSqlSessionFactoryMap.containsKey(server)){
            removeAsteriskPBXServerCDRConnection(server);
        }
    }

    private void removeAsteriskPBXServerCDRConnection(AsteriskPbxServerConfiguration server) throws AsteriskDriverException {
        logger.debug("Removing CDR database connection for asterisk pbx server configuration {}", server);

        // If the entry vanished between a caller's containsKey check and this remove, factory is
        // null; listeners then receive null and no pool is closed.
        SqlSessionFactory factory = pbxServerToSqlSessionFactoryMap.remove(server);
        noRecFileColumnFactories.remove(factory);
        
        // Listeners run before the pool is force-closed, while its connections are still open.
        for(CDRDriverListener listener : listeners) {
            listener.asteriskPBXServerCDRConnectionRemoved(server, factory);
        }
        // Factories built by createSqlSessionFactory all use a PooledDataSource, so each of them
        // has its connections closed here.
        if(factory != null && factory.getConfiguration().getEnvironment().getDataSource() instanceof PooledDataSource) {
            ((PooledDataSource) factory.getConfiguration().getEnvironment().getDataSource()).forceCloseAll();
        }
    }

    private void addAsteriskPBXServerCDRConnection(AsteriskPbxServerConfiguration server) throws AsteriskDriverException {
        logger.debug("Adding CDR database connection for asterisk pbx server configuration {}", server);

        // Returns without a map entry and without any listener call.
        if(server.createCDRConnectionString() == null) {
            logger.warn("CDR Connection string is null: {}", server);
            return;
        }
        
        // A failure inside is thrown before put, leaving the map and listeners untouched; the
        // connection string is computed again inside.
        SqlSessionFactory factory = createSqlSessionFactory(server);
        pbxServerToSqlSessionFactoryMap.put(server, factory);

        for(CDRDriverListener listener : listeners) {
            listener.asteriskPBXServerCDRConnectionAdded(server, factory);
        }
    }

    /**
     * The old factory is removed synchronously. The new one is built on the executor, so until
     * that task finishes the map holds no entry for this server. Editing host and then port
     * can rebuild the connection twice.
     */
    private void updateAsteriskPBXServerCDRConnection(AsteriskPbxServerConfiguration server) throws AsteriskDriverException {
        if(pbxServerToSqlSessionFactoryMap.containsKey(server)){
            removeAsteriskPBXServerCDRConnection(server);
        }

        // Open the new CDR connection on another thread
        if (server.createCDRConnectionString() != null) {
        	// Each call makes a new task object. Example: editing cdrHost queues task A, then
        	// editing cdrPort queues B and replaces A in the map; if A has not started yet, it
        	// finds B stored and returns, and only B builds the connection.
        	Runnable task = new Runnable() {
        		@Override
        		public void run() {
        			// The two-argument remove succeeds only if the stored value is this very task,
        			// so a superseded task, or one whose server was removed, exits without
        			// touching the map.
        			if (!pendingCDRConnectionTasks.remove(server, this)) {
        				return;
        			}
        			try {
        				// Errors are logged instead of thrown because this runs on an executor
        				// thread with no caller to receive them; the server then has no factory
        				// until the next CDR field edit.
        				addAsteriskPBXServerCDRConnection(server);
        			} catch (AsteriskDriverException e) {
        				logger.warn("Exception attempting to load cdr connection: ", e);
        			}
        		}
        	};
        	// Stored before execute so the task can find itself in the map; if it were submitted
        	// first and ran at once, its remove would find no entry and the rebuild would be
        	// skipped.
        	pendingCDRConnectionTasks.put(server, task);
        	asteriskDriver.getAsteriskManager().getTaskExecutorService().execute(task);
        }
    }

    public void markFactoryRecordingFileDisabled(SqlSessionFactory factory) {
        this.noRecFileColumnFactories.add(factory);
    }

    /**
     * Returns false for any factory never marked, including a new one built by a rebuild.
     */
    public boolean isFactoryRecordingFileDisabled(SqlSessionFactory factory) {
        return this.noRecFileColumnFactories.contains(factory);
    }
    
    /********************** PRIVATES **********************/
    private SqlSessionFactory createSqlSessionFactory(AsteriskPbxServerConfiguration server) throws AsteriskDriverException {
        String connectionString = server.createCDRConnectionString();
        logger.debug("Creating SQL session for CDR database");

        try {
            // Each server gets its own pool; with pinging on, MyBatis runs PING_QUERY on a
            // connection left unused longer than PING_INTERVAL before using it again.
            PooledDataSource dataSource = new PooledDataSource();
            dataSource.setDriver("com.mysql.jdbc.Driver");
            dataSource.setUrl(connectionString);
            dataSource.setPoolPingEnabled(true);
            dataSource.setPoolPingQuery(PING_QUERY);
            dataSource.setPoolPingConnectionsNotUsedFor(PING_INTERVAL);

            // The cap on active connections follows the executor's per-queue thread count; for
            // example, 4 threads per queue allow at most 4 connections in use at once for this
            // server.
            int threadLimit = asteriskDriver.getAsteriskManager().getTaskExecutorService().getThreadsPerQueue();
            dataSource.setPoolMaximumActiveConnections(threadLimit);

            TransactionFactory transactionFactory = new JdbcTransactionFactory();
            Environment environment = new Environment("development", transactionFactory, dataSource);
            Configuration configuration = new Configuration(environment);
            configuration.addMapper(CDRMapper.class);
            return new SqlSessionFactoryBuilder().build(configuration);
        } catch (Exception e) {
            // Any setup failure, including mapper parsing, is wrapped so callers see one checked
            // exception type.
            throw new AsteriskDriverException("Failed to create SQL session", e);
        }
    }

    /********************** LISTENERS **********************/
    private class AsteriskPbxServerConfigurationListener implements CollectionChangeListener {

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            // Any event type other than ADD is handled as a removal.
            if(event.getType() == CollectionChangeEvent.Type.ADD){
                try {
                    addAsteriskPbxServerConfiguration((AsteriskPbxServerConfiguration)event.getValue());
                } catch (AsteriskDriverException e) {
                    logger.error("Failed to add asterisk pbx server configuration", e);
                }
            } else {
                try {
                    // Catches Exception, wider than the ADD branch, so a runtime failure while
                    // detaching is logged instead of escaping to the model that fired the event.
                    removeAsteriskPbxServerConfiguration((AsteriskPbxServerConfiguration)event.getValue());
                } catch (Exception e) {
                    logger.error("Failed to remove asterisk pbx server configuration", e);
                }
            }
        }
    }
    
    /**
     * Listens to all the CDR properties of a Asterisk PBX server Configuration
     *
     */
    private class AsteriskPbxServerConfigurationPropListener implements PropertyChangeListener{

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            try {
                // No property name is checked, so an edit to any of the five CDR fields leads to
                // the same full rebuild of the connection.
                updateAsteriskPBXServerCDRConnection((AsteriskPbxServerConfiguration)event.getSource());
            } catch (Exception e) {
                logger.error("Failed to update asterisk pbx server CDR connection", e);
            }
        }
    }
}
