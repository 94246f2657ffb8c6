/*
 * Persists call history records through a MyBatis mapper and pushes each newly stored record to
 * registered listeners. The database service must be bound first: binding registers the mapper,
 * creates the table and keeps the service for later calls, each of which opens and closes its own
 * session. Queries by extension load every matching row and cut a page out in memory, so start and
 * end are list indexes rather than query limits. Startup only checks that a server id property is
 * configured.
 */
package com.evleren.panel.server.core.pbx.callhistory;

import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryListener;
import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;
import com.evleren.panel.server.core.database.MybatisDatabaseService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.SqlSession;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHistoryManager implements CallHistoryService {
    private static final Logger logger = LoggerFactory.getLogger(CallHistoryManager.class);
    
    private String coreServerId;
    
    private MybatisDatabaseService databaseService;
    
    /**
     * Copy-on-write list, so listeners can be added or removed while addCallHistoryRecord iterates
     * over a snapshot, without a ConcurrentModificationException.
     */
    private List<CallHistoryListener> listeners = new CopyOnWriteArrayList<CallHistoryListener>();
    
/* ************************************************************************* *
 * DECLARATIVE SERVICES                                                      *
 * ************************************************************************* */
    public void bindMybatisDatabaseService(MybatisDatabaseService service) {
        this.databaseService = service;
        // The mapper type has to be registered with the service before any session's getMapper
        // call for it can succeed, including the one just below.
        service.addMapper(CallHistoryMapper.class);
        
        logger.debug("Mapper added, attempting to create call history table.");
        
        SqlSession sqlSession = service.openSession();
        try {
            CallHistoryMapper mainMapper = sqlSession.getMapper(CallHistoryMapper.class);
            // Runs on every bind, not only the first time the database is used.
            mainMapper.createTable();
            logger.debug("Call history table created!");
            
            // Counting rows and the sample query run only when debug logging is on, so they cost
            // nothing otherwise.
            if (logger.isDebugEnabled()) {
                int c = mainMapper.countAll();
                logger.debug("There are {} call history records in our database!", c);
            
                // Queries through its own session while this one is still open; the two are closed
                // independently.
                testCallHistory();
            }
        }
        finally {
            sqlSession.close();
        }
    }
    public void startup(ComponentContext context) {
        BundleContext bundleContext = context.getBundleContext();
        this.coreServerId = bundleContext.getProperty("com.evleren.panel.server.id");
        
        // Without the property the component fails to start.
        if (this.coreServerId == null)
            throw new IllegalArgumentException("No server id provided.");
    }
    
    
/* ************************************************************************* *
 * CALL HISTORY SERVICE API                                                  *
 * ************************************************************************* */    
    @Override
    public void addCallHistoryListener(CallHistoryListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeCallHistoryListener(CallHistoryListener listener) {
        this.listeners.remove(listener);
    }
    
    @Override
    public void addCallHistoryRecord(CallHistoryRecord callHistoryRecord) {
        logger.debug("Adding new call history record: {}", callHistoryRecord);
        
        SqlSession sqlSession = this.databaseService.openSession();
        try {
            CallHistoryMapper dao = sqlSession.getMapper(CallHistoryMapper.class);
            dao.add(callHistoryRecord);
        }
        finally {
            // The session is closed before listeners run, so listener work never holds a database
            // session open.
            sqlSession.close();
        }
        
        // Each listener's failure is logged and skipped so the others are still notified; the
        // record is already stored by then.
        for (CallHistoryListener listener : this.listeners) {
            try { listener.newCallHistoryRecord(callHistoryRecord); }
            catch (Exception e) { logger.error("Exception firing new call history event: ", e); }
        }
    }

    @Override
    public List<CallHistoryRecord> getNByExtension(String extension, int start, int end) {
        SqlSession sqlSession = this.databaseService.openSession();
        try {
            CallHistoryMapper dao = sqlSession.getMapper(CallHistoryMapper.class);
            
            // All rows for the extension are fetched; paging happens below on the full list.
            List<CallHistoryRecord> result = dao.getByExtension(extension);
            
            // n is end capped at the list size: with 30 records, start 10 and end 50 give n 30 and
            // records 10 to 29; start 40 gives an empty list, and end below start also gives an
            // empty list.
            int n = end < result.size() ? end : result.size();
            
            // A start past the last record yields an empty page
            return result.subList(Math.min(start, n), n);
        }
        finally {
            sqlSession.close();
        }
    }

    @Override
    public List<CallHistoryRecord> getNByExtensions(String[] extensions, int start, int end) {
        SqlSession sqlSession = this.databaseService.openSession();
        try {
            CallHistoryMapper dao = sqlSession.getMapper(CallHistoryMapper.class);
            
            List<CallHistoryRecord> result = dao.getByExtensions(extensions);
            
            int n = end < result.size() ? end : result.size();
            
            // A start past the last record yields an empty page
            return result.subList(Math.min(start, n), n);
        }
        finally {
            sqlSession.close();
        }
    }

    public CallHistoryRecord getLastBySource(String source) {
        SqlSession sqlSession = this.databaseService.openSession();
        try {
            CallHistoryMapper dao = sqlSession.getMapper(CallHistoryMapper.class);
            
            return dao.getLastBySource(source);
        }
        finally {
            sqlSession.close();
        }
    }

    
/* ************************************************************************* *
 * PRIVATE METHODS                                                           *
 * ************************************************************************* */
    private void testCallHistory() {
        String ext = "4228";
        // Logs up to the first 100 records for a fixed extension.
        List<CallHistoryRecord> records = this.getNByExtension(ext, 0, 100);
        for (CallHistoryRecord record : records) {
            logger.debug("Found call history record: {}", record);
        }
    }
}
