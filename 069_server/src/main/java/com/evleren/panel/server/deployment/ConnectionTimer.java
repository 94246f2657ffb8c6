/*
 * Periodically retries the owning servlet's broker connection by scheduling a ConnectionCheckTask;
 * stop halts the retries and clears the owner's reference to this timer.
 */
package com.evleren.panel.server.deployment;

import java.util.Timer;
import com.evleren.panel.lib.util.Constants;

final class ConnectionTimer extends Timer
{
	final TokenizedFileServlet owner;
	
    /**
     * Each ConnectionCheckTask run reads this flag and skips the connect attempt once stop has
     * cleared it.
     */
    public boolean running=true;

    public ConnectionTimer (TokenizedFileServlet owner)
    {
        super();
        this.owner=owner;
    }

    public final void start ()
    {
        // The first attempt waits one full period, then repeats at that same period.
        schedule(new ConnectionCheckTask(this),Constants.TOKENIZED_FILE_SERVLET_RECONNECT_TIMEOUT,Constants.TOKENIZED_FILE_SERVLET_RECONNECT_TIMEOUT);
    }

    public final void stop()
    {
        running=false;
        cancel();

        this.owner.connectionTimer = null;
    }
}
