/*
 * Checks that when the connection's attempt to reach its server fails, the scheduled future is not
 * cancelled. The executor, future, subscriber and publisher are JDK dynamic proxies, so the test
 * can capture the task the connection hands over and run it on its own thread.
 */
package com.evleren.panel.xmpp.proxy;

import static org.junit.Assert.assertFalse;

import com.evleren.panel.lib.communication.event.EventPublisher;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.ScheduledFuture;

import org.junit.Test;

public class XMPPProfileConnectionTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Test
    public void aFailedConnectionAttemptIsRetried() throws Exception {
        // Port 0 binds a free port, and closing the socket at once leaves nothing listening there,
        // so connecting to it fails.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // One-element arrays let the lambdas store results, because captured locals must be
        // effectively final.
        final Runnable[] task = new Runnable[1];
        final boolean[] cancelled = new boolean[1];
        final ScheduledFuture<?> future = proxy(ScheduledFuture.class, (p, m, a) -> cancelled[0] |= m.getName().equals("cancel"));
        // Keeps the first argument of the latest executor call and returns the future, which flags
        // any cancel call.
        TaskExecutorService executor = proxy(TaskExecutorService.class, (p, m, a) -> {
            task[0] = (Runnable) a[0];
            return future;
        });
        XMPPProfileConnection connection = new XMPPProfileConnection("s1", "u1", "127.0.0.1", port, "alice", "x",
                "example.com", "panel", false, executor);
        connection.setEventSubscriber(proxy(EventSubscriber.class, (p, m, a) -> null));
        connection.setEventPublisher(proxy(EventPublisher.class, (p, m, a) -> null));
        connection.start();

        task[0].run();

        assertFalse(cancelled[0]);
    }
}
