/*
 * Keeps one MyBatis SqlSessionFactory per PBX server configuration id, built from that server's
 * CDR host, port, username and password, and hands out sessions through openSession. startup
 * subscribes to the "pbxServer" collection and adds every existing server. shutdown unsubscribes
 * and removes them all. Collection events add or remove watched servers, and property events on
 * the four cdr properties rebuild or drop the factory. Every path reads and writes the one
 * sqlSessionFactories map, keyed by configuration id.
 */
package com.evleren.panel.server.core.asterisk.callhistory;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.server.core.asterisk.service.AsteriskConfigurationService;
import com.evleren.panel.server.core.asterisk.service.cdr.AsteriskCdrService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskCdrManager implements AsteriskCdrService, CollectionChangeListener, PropertyChangeListener
{
    private final static Logger logger = LoggerFactory.getLogger(AsteriskCdrManager.class);
    private String coreServerId;
    private AsteriskConfigurationService configModelService;
    /**
     * Holds an entry only for servers whose CDR details are complete. Every factory in it wraps a
     * PooledDataSource, which removeCdrConnection relies on when it casts.
     */
    private Map<String, SqlSessionFactory> sqlSessionFactories = new HashMap<>();

    public void bindAsteriskConfigurationService(AsteriskConfigurationService configModelService)
    {
        this.configModelService = configModelService;
    }

    public void startup(ComponentContext context)
    {
        coreServerId = context.getBundleContext().getProperty("com.evleren.panel.server.id");
        if (coreServerId == null)
        {
            throw new IllegalArgumentException("No server id provided.");
        }

        logger.debug("Starting up.");
        // This listener is what keeps the map in step with servers added or removed after startup.
        configModelService.getAsteriskConfigurationModel().addCollectionChangeListener("pbxServer", this);

        for (AsteriskPbxServerConfiguration conf : configModelService.getAsteriskConfigurationModel().getPbxServers())
        {
            addAsteriskPbxServerConfiguration(conf);
        }
    }

    public void shutdown()
    {
        logger.debug("Shutting down.");
        // Unsubscribing comes first, so that collection events stop arriving while existing
        // servers are torn down.
        configModelService.getAsteriskConfigurationModel().removeCollectionChangeListener("pbxServer", this);
        for (AsteriskPbxServerConfiguration conf : configModelService.getAsteriskConfigurationModel().getPbxServers())
        {
            removeAsteriskPbxServerConfiguration(conf);
        }
    }

    private void addAsteriskPbxServerConfiguration(AsteriskPbxServerConfiguration conf)
    {
        logger.debug("Watching AsteriskPbxServerConfiguration for changes to CDR connection details: {}", conf);
        // Each property name is registered separately, so removeAsteriskPbxServerConfiguration
        // must detach the same four names.
        conf.addPropertyChangeListener("cdrHost", this);
        conf.addPropertyChangeListener("cdrPort", this);
        conf.addPropertyChangeListener("cdrUsername", this);
        conf.addPropertyChangeListener("cdrPassword", this);
        if (hasCdrConnectionDetails(conf))
        {
            addCdrConnection(conf);
        }
    }

    /**
     * All four must be usable: non-null, non-empty strings and a non-zero port. For example, host
     * "pbx1" with port 0 gives false, so no factory is built.
     */
    private static boolean hasCdrConnectionDetails(AsteriskPbxServerConfiguration conf)
    {
        return conf.getCdrHost() != null
                && !conf.getCdrHost().isEmpty()
                && conf.getCdrPort() != 0
                && conf.getCdrUsername() != null
                && !conf.getCdrUsername().isEmpty()
                && conf.getCdrPassword() != null
                && !conf.getCdrPassword().isEmpty();
    }

    private void removeAsteriskPbxServerConfiguration(AsteriskPbxServerConfiguration conf)
    {
        logger.debug("No longer watching AsteriskPbxServerConfiguration for changes to CDR connection details: {}", conf);
        conf.removePropertyChangeListener("cdrHost", this);
        conf.removePropertyChangeListener("cdrPort", this);
        conf.removePropertyChangeListener("cdrUsername", this);
        conf.removePropertyChangeListener("cdrPassword", this);

        // This runs even when no factory exists, which is harmless because removeCdrConnection
        // ignores unknown ids.
        removeCdrConnection(conf);
    }

    private void addCdrConnection(AsteriskPbxServerConfiguration conf)
    {
        // Rebuilding replaces the old factory, and removing it first force-closes its pooled
        // connections before the new one is stored.
        if (sqlSessionFactories.containsKey(conf.getId()))
        {
            removeCdrConnection(conf);
        }

        logger.debug("Initializing new SqlSessionFactory to CDR database @ {} with id {}", conf.getCdrHost(), conf.getId());

        
        PooledDataSource ds = new PooledDataSource();
        ds.setDriver("com.mysql.jdbc.Driver");
        ds.setUrl(new StringBuilder()
                .append("jdbc:mysql://")
                .append(conf.getCdrHost())
                .append(":")
                .append(conf.getCdrPort())
                .append("/asteriskcdrdb")
                .append("?")
                .append("user=")
                .append(AsteriskPbxServerConfiguration.encodeUrlParameter(conf.getCdrUsername()))
                .append("&")
                .append("password=")
                .append(AsteriskPbxServerConfiguration.encodeUrlParameter(conf.getCdrPassword()))
                .toString());
        
        TransactionFactory trans = new JdbcTransactionFactory();
        // MyBatis requires an environment id, and "development" is only that label. The JDBC
        // transaction factory leaves commit and rollback to the session.
        Environment env = new Environment("development", trans, ds);
        Configuration config = new Configuration(env);
        // Registering the mapper lets sessions from this factory call getMapper(CdrMapper.class).
        config.addMapper(CdrMapper.class);
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(config);
        sqlSessionFactories.put(conf.getId(), sqlSessionFactory);

    }

    private void removeCdrConnection(AsteriskPbxServerConfiguration conf)
    {
        logger.debug("Removing CDR database SqlSessionFactory @ {}", conf.getId());
        // remove returns null for an id with no factory, so nothing is closed in that case.
        SqlSessionFactory factory = sqlSessionFactories.remove(conf.getId());
        if (factory != null)
        {
            ((PooledDataSource) factory.getConfiguration().getEnvironment().getDataSource()).forceCloseAll();
        }
    }

    @Override
    public SqlSession openSession(String asteriskPbxServerConfigurationId)
    {
        // Returns null when the server has no complete CDR details or has been removed, so callers
        // must check. The caller owns the returned session and must close it.
        if(!sqlSessionFactories.containsKey(asteriskPbxServerConfigurationId))
        {
            return null;
        }
        
        return sqlSessionFactories.get(asteriskPbxServerConfigurationId).openSession();
    }

    @Override
    public void collectionChange(CollectionChangeEvent event)
    {
        // Events whose value is not a server configuration are ignored. Any type other than ADD is
        // treated as a removal.
        if(event.getValue() instanceof AsteriskPbxServerConfiguration)
        {
            AsteriskPbxServerConfiguration pbxServerConf = (AsteriskPbxServerConfiguration)event.getValue();
            if(event.getType() == CollectionChangeEvent.Type.ADD)
            {
                addAsteriskPbxServerConfiguration(pbxServerConf);
            }
            else
            {
                removeAsteriskPbxServerConfiguration(pbxServerConf);
            }
        }
    }

    /**
     * This fires for any of the four cdr properties and rebuilds the factory from the current
     * values, or drops it when they are incomplete. The source is always a server configuration,
     * because only those get this listener.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        AsteriskPbxServerConfiguration conf = (AsteriskPbxServerConfiguration)evt.getSource();
        if (hasCdrConnectionDetails(conf))
        {
            addCdrConnection(conf);
        }
        else
        {
            removeCdrConnection(conf);
        }
    }
}
