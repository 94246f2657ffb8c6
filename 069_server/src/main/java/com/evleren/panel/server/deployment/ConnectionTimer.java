package com.evleren.panel.server.deployment;

import java.util.Timer;

final class ConnectionTimer extends Timer
{
	final TokenizedFileServlet owner;
	
    public boolean running=true;

    public ConnectionTimer (TokenizedFileServlet owner)
    {
        super();
        this.owner=owner;
    }

    public final void start ()
    {
        schedule(new ConnectionCheckTask(this),5000,5000);
    }

    public final void stop()
    {
        running=false;
        cancel();

        // This clears the owner's reference so the owner's start and stop methods skip a timer
        // that is already stopped.
        this.owner.connectionTimer = null;
    }
}
