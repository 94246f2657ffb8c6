/*
 * Schedules a recurring worker that asks the call history service for its latest entry from the
 * "cdr" source, and ties that task's lifetime to component startup and shutdown. The bind methods
 * hand in collaborators, startup reads the server id property and schedules the worker, and
 * shutdown cancels it through the stored future.
 */
package com.evleren.panel.server.core.asterisk.callhistory;

import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.server.core.asterisk.service.cdr.AsteriskCdrService;
import com.evleren.panel.server.core.database.MybatisDatabaseService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskCdrCallHistoryDriver
{
    private static Logger logger = LoggerFactory.getLogger(AsteriskCdrCallHistoryDriver.class);
    private MybatisDatabaseService database;
    private String coreServerId;
    private CallHistoryService callHistoryService;
    private AsteriskCdrService cdrService;
    private TaskExecutorService taskExecutorService;
    /** The Worker runs at startup and then once a minute until shutdown. */
    private static final long WORKER_PERIOD_SECONDS = 60;
    private ScheduledFuture<?> workerFuture;
    
    public void bindMybatisDatabaseService(MybatisDatabaseService database)
    {
        this.database = database;
    }
    
    public void bindCallHistoryService(CallHistoryService callHistoryService)
    {
        this.callHistoryService = callHistoryService;
    }
    
    public void bindAsteriskCdrService(AsteriskCdrService cdrService)
    {
        this.cdrService = cdrService;
    }
    
    public void bindTaskExecutorService(TaskExecutorService taskExecutorService)
    {
        this.taskExecutorService = taskExecutorService;
    }
    
    /**
     * The task executor must already be bound, since the schedule call uses it. A missing server
     * id property aborts startup before anything is scheduled.
     */
    public void startup(ComponentContext context)
    {
        coreServerId = context.getBundleContext().getProperty("com.evleren.panel.server.id");
        if(coreServerId == null)
        {
            throw new IllegalArgumentException("No server id provided.");
        }
        // An initial delay of 0 makes the first run immediate. workerFuture is set only here, so
        // shutdown must follow a successful startup.
        workerFuture = taskExecutorService.schedule(new Worker(), 0, WORKER_PERIOD_SECONDS, TimeUnit.SECONDS);
    }
    
    /**
     * cancel(false) lets a run that is in progress finish.
     */
    public void shutdown()
    {
        workerFuture.cancel(false);
    }
    
    /**
     * As a non-static inner class it reads callHistoryService from the enclosing driver at each
     * run.
     */
    private class Worker implements Runnable
    {

        @Override
        public void run()
        {
            callHistoryService.getLastBySource("cdr");
        }
        
    }
}
