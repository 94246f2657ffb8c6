package com.evleren.panel.server.deployment;

import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * A task used to check the tokens the TokenizedFileServlet holds
 * for expired entries and remove them if any exists.
 * The age before a token expires can be set in here.
 * 
 * 
 * @see TokenTimeoutTimer
 * 
 *
 */
final class TokenTimeoutTask extends TimerTask
{
    private TokenTimeoutTimer timer;

    TokenTimeoutTask (TokenTimeoutTimer timer)
    {
        this.timer=timer;
    }

    public final void run()
    {
        // A sweep that starts after stop() does nothing.
        if(timer.running)
        {
        	/*
        	 * Check for tokens in the lookup that are older
        	 * than the time-out value (15 minutes).
        	 */
        	Set<Map.Entry<String, TokenEntry>> tokenLookups = this.timer.owner.tokens.entrySet();
        	
        	for(Map.Entry<String, TokenEntry> entry : tokenLookups)
        	{
        		// The comparison is strictly greater than 900000 ms. An entry exactly 15 minutes
        		// old survives until the next sweep, 15 minutes later.
        		if((System.currentTimeMillis() - entry.getValue().getTimestamp()) > (15 * 60000))
        		{
        			/*
        			 * Remove any entry older than
        			 * 15 minutes.
        			 */
        			TokenizedFileServlet.logger.debug("Timing out token {}", entry.getKey());
        			this.timer.owner.tokens.remove(entry.getKey());
        		}
        	}
        }
    }

}
