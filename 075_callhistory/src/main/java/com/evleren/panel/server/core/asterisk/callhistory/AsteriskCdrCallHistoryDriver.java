package com.evleren.panel.server.core.asterisk.callhistory;

import com.evleren.panel.lib.pbx.service.callhistory.CallHistoryService;
import com.evleren.panel.server.core.asterisk.service.cdr.AsteriskCdrService;
import com.evleren.panel.server.core.database.MybatisDatabaseService;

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
    
    /**
     * Activation fails with IllegalArgumentException when the server id property is not set, so
     * later code can rely on coreServerId being non-null.
     */
    public void startup(ComponentContext context)
    {
        coreServerId = context.getBundleContext().getProperty("com.evleren.panel.server.id");
        if(coreServerId == null)
        {
            throw new IllegalArgumentException("No server id provided.");
        }
    }
    
    /**
     * Runnable that asks the call history service for the last entry recorded under the "cdr"
     * source.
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
