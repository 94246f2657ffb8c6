/*
 * Starts an embedded ActiveMQ broker and connects a communication manager and a JMS model server
 * to it. It then starts the core server model provider inside fake OSGi contexts and listens for
 * the core model key. The test passes when the model that arrives is a collection whose core
 * server model has the same id as the provider's own. The steps run in a fixed order: start the
 * broker, start the messaging, bind both services to the provider, start the provider, then add
 * the listener. Everything is torn down in reverse.
 */
package com.evleren.panel.server.core.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.communication.jms.IJMSConnection;
import com.evleren.panel.lib.communication.jms.JMSCommunicationManager;
import com.evleren.panel.lib.communication.jms.JMSConnectionServiceImpl;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.service.AbstractCommunicationService;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.CoreServerModelCollection;

import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The core's live model, published as the provider starts, reaches a 047 model client on the same broker.
 */
public class CoreServerModelServiceProviderTest {

    @Test
    public void publishedCoreModelReachesTheModelClient() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("com.evleren.panel.broker");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the operating system pick a free port. The real port is read from the
        // connector only after the broker has started.
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        // The client id ends in "-7", the same id the bundle proxy below hands the provider and
        // the suffix of the model key the listener subscribes to.
        final CommunicationManager comm = new CommunicationManager(CommunicationManager.TransportType.TCP, "127.0.0.1",
                connector.getConnectUri().getPort(), "com.evleren.panel.server.core-7", IJMSConnection.Type.CORE_SERVER, "");
        JMSConnectionServiceImpl sessionService = new JMSConnectionServiceImpl();
        sessionService.startup();
        JMSCommunicationManager jms = new JMSCommunicationManager();
        jms.setJMSSessionService(sessionService);
        jms.startup();
        CoreServerModelServiceProvider provider = new CoreServerModelServiceProvider();
        try {
            comm.start();
            // The instance initializer sets the service's inherited manager field to the started
            // communication manager, so no subclass logic is needed.
            provider.bindCommunicationService(new AbstractCommunicationService() {
                {
                    manager = comm;
                }
            });
            provider.bindModelServer(jms);
            // Every call on this proxy answers "7", so any property the provider reads from its
            // bundle comes back as "7".
            BundleContext bundle = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { BundleContext.class }, (p, m, args) -> "7");
            // Every call on the component context returns the bundle proxy above.
            ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { ComponentContext.class }, (p, m, args) -> bundle);
            provider.startup(context);

            final LinkedBlockingQueue<Model> received = new LinkedBlockingQueue<Model>();
            jms.addModelListener("com.evleren.panel.server.core.model-7", new ModelClient.ModelListener() {
                public void modelAvailable(String key, Model model) {
                    received.add(model);
                }

                public void modelUnavailable(String key, Model model) {
                }
            });

            // poll returns null after 10 seconds without a model, and null fails the instanceof
            // check on the next line.
            Model model = received.poll(10, TimeUnit.SECONDS);
            assertTrue(model instanceof CoreServerModelCollection);
            // The collection keeps its models keyed by class, so the live core model is looked up
            // by CoreServerModel.class.
            Model live = ((CoreServerModelCollection) model).getModels().get(CoreServerModel.class);
            assertEquals(provider.getCoreServerModel().getId(), live.getId());
            // The provider is shut down only when the assertions pass. The finally block always
            // stops the JMS manager, the communication manager and the broker, in reverse order of
            // start.
            provider.shutdown(context);
        } finally {
            jms.shutdown();
            comm.stop();
            broker.stop();
        }
    }
}
