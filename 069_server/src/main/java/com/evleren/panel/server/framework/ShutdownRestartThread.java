/*
 * Announces an update shutdown, then stops the server: it broadcasts an update-shutdown event
 * filtered to admin and client listeners, waits two seconds, and exits with the update exit code,
 * all on its own thread.
 */
package com.evleren.panel.server.framework;

import com.evleren.panel.lib.admin.event.UpdateShutdownEvent;
import com.evleren.panel.lib.communication.api.MessageException;
import com.evleren.panel.server.Server;
import com.evleren.panel.lib.util.Constants;

final class ShutdownRestartThread extends Thread {

    ShutdownRestartThread(SystemUpdateManager updateManager) {
    }

    @Override
    public final void run() {
        try {
            Server.getServiceContainer().getEventManager().sendMessageWithCustomProperty("com.evleren.panel.update.shutdown",
                    new UpdateShutdownEvent(), "event_filter", "admin,client");
        } catch (MessageException e) {
            // A failed broadcast is only logged; the pause and exit below still happen.
            SystemUpdateManager.logger.error("Failed to broadcast shutdown event");
        }
        try {
            // The pause gives the event time to go out before the process ends; an interrupt only
            // shortens it.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            SystemUpdateManager.logger.error("Shutdown sleep interrupted");
        }

        Server.exit(Constants.MAIN_SERVER_UPDATE_EXIT_CODE);
    }

}
