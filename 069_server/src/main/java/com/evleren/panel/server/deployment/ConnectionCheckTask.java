package com.evleren.panel.server.deployment;

import java.util.TimerTask;

/**
 * A task used to check the connectivity of the TokenizedFileServlet to a message broker.
 * If the connection established succeeds, then the
 * timer is stopped.
 * 
 * @see ConnectionTimer
 * 
 *
 */
final class ConnectionCheckTask extends TimerTask
{
    private ConnectionTimer timer;

    ConnectionCheckTask (ConnectionTimer timer)
    {
        this.timer=timer;
    }

    public final void run()
    {
        // A run that starts after stop() returns without trying to connect.
        if(timer.running)
        {
            //check for connection
            try
            {
            	// On success the timer stops, and retries end until connectionLost() starts a new
            	// timer.
            	timer.owner.topicManager.connect();
                timer.stop();
                
            } catch (Exception e)
            {
                //not connected, so check again later
                TokenizedFileServlet.logger.error("Failed to connect tokenized servlet {} to the broker",e);
                
                /*
                 * In case the underlying subscription client
                 * in stuck in a connection wait loop.
                 */
                timer.owner.topicManager.disconnect();
            }
        }
    }

}
