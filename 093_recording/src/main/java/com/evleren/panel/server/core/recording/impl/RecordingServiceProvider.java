/*
 * Keeps call recordings in a database table reached through a MyBatis mapper, and answers count
 * and page requests that arrive from a request server. Startup reads the server id, registers the
 * mapper, drops and recreates the table, and then registers a request listener whose channel name
 * ends with that id. Each data method opens its own session, gets the mapper from it and closes
 * the session in finally; exceptions are logged and turned into null, 0 or no effect instead of
 * being thrown. A loading flag set from outside mutes refresh events and makes the per-extension
 * count return -1.
 */
package com.evleren.panel.server.core.recording.impl;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.event.RecordingRefreshEvent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshRequest;
import com.evleren.panel.server.core.database.MybatisDatabaseService;
import com.evleren.panel.server.core.recording.service.RecordingService;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingServiceProvider implements RecordingService
{
    private final static Logger logger = LoggerFactory.getLogger(RecordingServiceProvider.class);
    private MybatisDatabaseService databaseService;
    private RequestServer requestServer;
    private EventPublisher eventPublisher;

    /**
     * Read once in startup and used as the suffix of the request channel name; stays null if
     * startup stopped early.
     */
    private String coreServerId;

    /**
     * Stays null when startup returns before creating it, which is why shutdown checks it.
     */
    private RecordingRequestHandler requestListener;

    /**
     * Set only through setLoading; while true, refreshEvent publishes nothing and
     * getRecordingCountByExtension answers -1.
     */
    private boolean loading = false;

    /**
     * The database, request server and event publisher setters must have run before this, since it
     * uses the first directly and the listener uses the second.
     */
    public void startup(ComponentContext context)
    {
        logger.debug("Starting up.");

        coreServerId = context.getBundleContext().getProperty("com.evleren.panel.server.id");
        // Without an id nothing else is set up: no mapper, no table and no listener.
        if (coreServerId == null)
        {
            logger.error("Failed to load core server id", new IllegalStateException());
            return;
        }

        // Must come before any getMapper call, including the ones in dropTable and initializeTable
        // just below.
        databaseService.addMapper(RecordingMapper.class);

        // Dropping first means every startup begins with an empty table; a failed drop, such as on
        // a missing table, is only logged, so the create still runs.
        dropTable();
        initializeTable();

        // Registered last so requests are answered only once the table exists.
        requestListener = new RecordingRequestHandler();
        requestListener.registerListener();
    }

    public void shutdown()
    {
        logger.debug("Shutting down.");

        // The table is dropped on shutdown as well, so no recordings outlive the component.
        dropTable();

        if (requestListener != null)
        {
            requestListener.unregisterListener();
        }
    }

    public void setDatabaseService(MybatisDatabaseService databaseService)
    {
        this.databaseService = databaseService;
    }

    public void setRequestServer(RequestServer requestServer)
    {
        this.requestServer = requestServer;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Failures are logged, not thrown, so callers such as startup go on even if the table was not
     * created.
     */
    public void initializeTable()
    {
        logger.debug("Registered mappers, attempting to create recording table.");
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            mapper.createTable();
            logger.debug("Recording table created.");
        }
        catch(Exception e)
        {
            logger.error("Error creating recording table: ", e);
        }
        finally
        {
            sqlSession.close();    
        }
    }

    public void dropTable()
    {
        logger.debug("Dropping recording table.");
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            mapper.dropTable();
            logger.debug("Recording table dropped.");
        }
        catch(Exception e)
        {
            logger.error("Error dropping recording table: ", e);
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Publishes under a fixed event id; calls made while loading is true are dropped, not queued.
     */
    public void refreshEvent(Set<String> extensions, boolean refresh)
    {
        if (loading)
        {
            return;
        }
        RecordingRefreshEvent event = new RecordingRefreshEvent(extensions, refresh);
        event.setEventId("com.evleren.panel.server.core.recording.entity.event");
        eventPublisher.send(event);
    }

    /**
     * The same drop-then-create pair as startup, which leaves the table empty.
     */
    public void clearDatabase()
    {
        dropTable();
        initializeTable();
    }

    /**
     * Returns null when the query throws.
     */
    public Recording getRecording(String pKey)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recording for key: {}", pKey);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getRecording(pKey);
        }
        catch(Exception e)
        {
            logger.error("Failed to get recording for key: {} with error: ", pKey, e);
            return null;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Returns null on failure, which callers can tell apart from an empty list.
     */
    public List<Recording> getAllRecordings()
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting all recordings.");
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getAllRecordings();
        }
        catch(Exception e)
        {
            logger.error("Failed to get recordings with error: ", e);
            return null;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Returns an empty list at once for an empty set, without opening a query; returns null only
     * when something throws.
     */
    public List<Recording> getRecordingPage(Set<Extension> extensions, String order, int start, int count)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recording page for [extensions={}, order={}, search={}, start={}, count={}]",
                extensions, order, start, count);
            if (extensions.isEmpty())
            {
                return new LinkedList<Recording>();
            }
            // For extensions 101 and 102 the loop builds "'101', '102', ", and the order follows
            // the set's iteration order.
            StringBuilder extensionsString = new StringBuilder();
            for (Extension e : extensions)
            {
                // strip quotes and backslashes before quoting the number into the list
                String extensionNumber = e.getExtensionNumber().replaceAll("'*\\\\*", "");
                extensionsString.append("'").append(extensionNumber).append("', ");
            }
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            // Dropping the last two characters removes the trailing ", ", giving "'101', '102'";
            // the set is known to be non-empty here, so the builder is never shorter than two
            // characters.
            List<Recording> list = mapper.getRecordingPage(extensionsString.substring(0, extensionsString.length() - 2), order, start, count);
            // A null from the mapper becomes an empty list, so a successful call never returns
            // null.
            if (list == null)
            {
                list = new LinkedList<Recording>();
            }
            return list;
        }
        catch (Exception e)
        {
            logger.error("Failed to get recording page with error: ", e);
            return null;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Field and value are passed to the mapper unchanged; returns null on failure.
     */
    public List<Recording> getRecordingsByField(String field, String value)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recordings for field: {} with value: {}", field, value);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getRecordingsByField(field, value);
        }
        catch(Exception e)
        {
            logger.error("Failed to get recordings with error: ", e);
            return null;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Same as getRecordingsByField but limited by start and count, which are passed through
     * unchecked.
     */
    public List<Recording> getRecordingsByFieldPaged(String field, String value, int start, int count)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recording page for field: {} with value: {} with start: {} with count: {}", field, value, start, count);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getRecordingsByFieldPaged(field, value, start, count);
        }
        catch(Exception e)
        {
            logger.error("Failed to get recordings with error: ", e);
            return null;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Returns 0 on failure, which looks the same as an empty table.
     */
    public int getRecordingCount()
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recording count.");
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getRecordingCount();
        }
        catch(Exception e)
        {
            logger.error("Failed to get recording count: ", e);
            return 0;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Returns -1 while loading, 0 for an empty set or on failure, and otherwise the mapper's count
     * for the quoted extension list.
     */
    public int getRecordingCountByExtension(Set<Extension> extensions)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recording count for extensions: {}.", extensions);
            // The loading check comes before the empty-set check, so -1 wins even when the set is
            // empty.
            if (loading)
            {
                return -1;
            }
            if (extensions.isEmpty())
            {
                logger.debug("Extension set was empty, returned 0.");
                return 0;
            }
            // Builds the list the same way as getRecordingPage, so the two queries see the same
            // format.
            StringBuilder extensionsString = new StringBuilder();
            for (Extension e : extensions)
            {
                String extensionNumber = e.getExtensionNumber().replaceAll("'*\\\\*", "");
                extensionsString.append("'").append(extensionNumber).append("', ");
            }
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getRecordingCountByExtension(extensionsString.substring(0, extensionsString.length() - 2));
        }
        catch (Exception e)
        {
            logger.error("Failed to get recording count: ", e);
            return 0;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Returns 0 on failure.
     */
    public int getRecordingCountByField(String field, String value)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Getting recording count with field: {} and value: {}", field, value);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            return mapper.getRecordingCountByField(field, value);
        }
        catch(Exception e)
        {
            logger.error("Failed to get recording count: ", e);
            return 0;
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Errors are only logged; the caller is not told whether the row was written.
     */
    public void addRecording(Recording recording)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Adding recording: {}", recording);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            mapper.addRecording(recording);
        }
        catch(Exception e)
        {
            logger.error("Failed to add recording with error: ", e);
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * Like addRecording, a failure is logged and not reported to the caller.
     */
    public void updateRecording(Recording recording)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Updating recording: {}", recording);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            mapper.updateRecording(recording);
        }
        catch(Exception e)
        {
            logger.error("Failed to update recording with error: ", e);
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * A failed delete is logged and otherwise silent.
     */
    public void deleteRecording(String pKey)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Deleting recording for key: {}", pKey);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            mapper.deleteRecording(pKey);
        }
        catch(Exception e)
        {
            logger.error("Failed to delete recording with error: ", e);
        }
        finally
        {
            sqlSession.close();
        }
    }

    /**
     * The agent identifier goes to the mapper next to the field and value; failures are only
     * logged.
     */
    public void deleteRecordingsByField(String field, String value, String agentIdentifier)
    {
        SqlSession sqlSession = databaseService.openSession();
        try
        {
            logger.debug("Deleting recordings for field: {} value: {} agentIdentifier: {}", field, value, agentIdentifier);
            RecordingMapper mapper = sqlSession.getMapper(RecordingMapper.class);
            mapper.deleteRecordingsByField(field, value, agentIdentifier);
        }
        catch(Exception e)
        {
            logger.error("Failed to delete recordings with error: ", e);
        }
        finally
        {
            sqlSession.close();
        }
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    /**
     * An inner class, so it reads the outer requestServer and coreServerId and calls the outer
     * query methods.
     */
    private class RecordingRequestHandler implements RequestServer.RequestListener
    {
        public void registerListener()
        {
            // The channel name is the fixed prefix plus the server id, so each server answers only
            // on its own channel.
            requestServer.registerRequestListener("com.evleren.panel.server.core.recording.entity.request-" + coreServerId, this);
        }
        /**
         * Must use the same name as registerListener to remove the same registration.
         */
        public void unregisterListener()
        {
            requestServer.unregisterRequestListener("com.evleren.panel.server.core.recording.entity.request-" + coreServerId);
        }
        /**
         * Dispatches on the request's runtime type; only count and refresh requests are handled.
         */
        public Reply handleRequest(Request request)
        {
            if (request instanceof RecordingCountRequest)
            {
                // The count may be -1 while loading, and that value goes into the reply unchanged.
                int count = getRecordingCountByExtension(((RecordingCountRequest) request).getExtensions());
                return new RecordingCountReply(count);
            }
            else if (request instanceof RecordingRefreshRequest)
            {
                RecordingRefreshRequest refresh = (RecordingRefreshRequest) request;
                // The list is empty for an empty extension set and null if the query threw; either
                // is passed into the reply as is.
                List<Recording> recordings = getRecordingPage(((RecordingRefreshRequest) request).getExtensions(),
                        refresh.getOrder(), refresh.getStart(), refresh.getCount());
                return new RecordingRefreshReply(recordings);
            }
            else
            {
                // Any other request type is logged and answered with a null reply.
                logger.error("Unsupported Request type: {}", request.getClass().getName());
                return null;
            }
        }
        /**
         * Actions are not supported, and any action raises UnsupportedOperationException.
         */
        public void handleAction(Action action)
        {
            throw new UnsupportedOperationException();
        }
    }
}
