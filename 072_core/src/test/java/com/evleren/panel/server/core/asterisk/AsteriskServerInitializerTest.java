/*
 * Drives the server initializer through a fake request client and a fake task executor that runs
 * each scheduled task at once. It checks that a failed IAX peer query does not stop the
 * initializer from moving on. The client records every manager action it is sent and fails the IAX
 * peer list. It answers the other queries with an empty reply and leaves the module check
 * unanswered. The test passes when the module check is the last action recorded.
 */
package com.evleren.panel.server.core.asterisk;

import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.asterisk.model.AsteriskServerConnection;
import com.evleren.panel.lib.asterisk.request.ManagerMessageReply;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.asteriskjava.manager.action.IaxPeerListAction;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.action.ModuleCheckAction;
import org.asteriskjava.manager.event.ManagerEvent;
import org.junit.Test;

public class AsteriskServerInitializerTest {

    @Test
    public void aFailedPeerQueryStillLetsTheLoadGoOn() {
        List<ManagerAction> sent = new ArrayList<>();
        AsteriskManager manager = new AsteriskManager();
        // The IAX peer list fails, the SIP and PJSIP ones answer with no peers.
        manager.setRequestClient((RequestClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RequestClient.class },
                (proxy, method, args) -> {
                    // Every call on the client is taken to carry the request as its second
                    // argument and the callback as its third.
                    ManagerAction action = ((ManagerMessageRequest) args[1]).getManagerAction();
                    sent.add(action);
                    // A ModuleCheckAction gets no callback at all, so nothing follows it and it is
                    // the last action recorded.
                    if (action instanceof IaxPeerListAction) ((RequestClient.Callback) args[2]).onException(new Exception("No such command"));
                    else if (!(action instanceof ModuleCheckAction)) ((RequestClient.Callback) args[2]).onSuccess(new ManagerMessageReply(Collections.<ManagerEvent>emptySet()));
                    return null;
                }));
        // The initialization timer runs once, at once.
        manager.setTaskExecutor((TaskExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TaskExecutorService.class },
                (proxy, method, args) -> {
                    // Calls other than schedule do nothing and return null.
                    if (method.getName().equals("schedule")) ((Runnable) args[0]).run();
                    return null;
                }));
        AsteriskServerConnection connection = new AsteriskServerConnection("pbx", 5038, "user", "secret");
        // The connection is marked connected before the initializer starts.
        connection.setConnected(true);

        new AsteriskServerInitializer(connection, manager).start();

        // The list of sent actions is the failure message. If nothing was sent, get throws instead
        // of failing the assertion.
        assertTrue(sent.toString(), sent.get(sent.size() - 1) instanceof ModuleCheckAction);
    }
}
