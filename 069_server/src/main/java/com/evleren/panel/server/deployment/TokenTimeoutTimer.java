package com.evleren.panel.server.deployment;

import java.util.Timer;

/**
 * A periodic timer task that tracks the creation or update of
 * a token. These tokens are stored in a Map lookup
 * in the TokenizedFileServlet. The timer runs, performs
 * a check of these tokens for their timestamps every set time period.
 * For each token that exceeds a set time-out value,
 * the token is removed from the TokenizedFileServlet map.
 * 
 * There should only be one TokenTimeoutTimer running per TokenizedFileServlet instance.
 * 
 * @see TokenTimeoutTask
 *
 */
final class TokenTimeoutTimer extends Timer
{
	final TokenizedFileServlet owner;
    /**
     * TokenTimeoutTask reads this flag. A Timer cannot be scheduled again after cancel(), so a new
     * instance is needed after stop().
     */
    public boolean running=true;

    /**
     * 
     * @param parent
     * 		The owning TokenizedFileServlet.
     * 		
     */
    public TokenTimeoutTimer (TokenizedFileServlet parent)
    {
        super();
        this.owner = parent;
    }

    /**
     * Start the timer.
     */
    public final void start ()
    {
    	
    	/*
    	 * Run the timer every 15 minutes
    	 * and check the tokens it holds
    	 * for old age. Each of these entries
    	 * in the Map
    	 * will be removed if
    	 * older than the specified time out.
    	 */
        schedule(new TokenTimeoutTask(this), 15 * 60000, 15 * 60000);
    }

    /**
     * Stop the timer.
     */
    public final void stop()
    {
        // The flag is cleared before cancel(), so a sweep that begins afterwards leaves the map
        // untouched.
        running=false;
        cancel();
    }
}
