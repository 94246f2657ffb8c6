/*
 * Tracks component factories by component name and turns them into administration sessions. The
 * registration callbacks fill a static map, so the static lookup, creation and shutdown methods
 * see factories registered through any instance. Each created session is remembered with its
 * component instance, which shutdownSession later disposes.
 */
package com.evleren.panel.admin.session;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.CoreServerInstance;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrationSessionFactory {

    private static final Logger logger = LoggerFactory
            .getLogger(AdministrationSessionFactory.class);

    private static final Map<String, ComponentFactory> factories = new ConcurrentHashMap<String, ComponentFactory>();

    /**
     * Maps each session object handed out by newSession to the component instance that owns it.
     */
    private static final Map<AdministrationSession, ComponentInstance> sessionToInstance =
            new ConcurrentHashMap<AdministrationSession, ComponentInstance>();

    // ------------------- Constructor
    public AdministrationSessionFactory() {
        logger.debug("Creating AdministrationSessionFactory.");
    }

    // ------------------- Registration
    public void sessionFactoryRegistered(ComponentFactory factory, Map<String, Object> properties) {
        // The factory is filed under its component name, and a later factory with the same name
        // replaces it.
        final String name = (String) properties.get(ComponentConstants.COMPONENT_NAME);
        logger.debug("Registering session factory: {}", name);
        factories.put(name, factory);
    }

    public void sessionFactoryUnregistered(ComponentFactory factory, Map<String, Object> properties) {
        final String name = (String) properties.get(ComponentConstants.COMPONENT_NAME);
        logger.debug("Unregistering session factory: {}", name);
        factories.remove(name);
    }

    // ------------------- Operations
    public static Set<String> getFactoryNames() {
        // Live key view of a concurrent map, so iterating it tolerates factories being registered
        // or removed meanwhile.
        return factories.keySet();
    }

    public static boolean containsFactory(String name) {
        return factories.containsKey(name);
    }

    public static AdministrationSession newSession(AdministrationRootUI app,
            CoreServerInstance coreServer, String name) throws SessionNotAvailableException {
        logger.debug("{}: Creating new AdministrationSession: [name={}]", app, name);

        // Create the new session
        final ComponentFactory factory = factories.get(name);
        if (factory == null) {
            logger.warn("{}: Administration session factory not available: [name={}]", app, name);
            throw new SessionNotAvailableException();
        }
        logger.debug("\tFound factory: {}", factory);
        // Only the root UI and core server are passed in, and Hashtable rejects null values, so a
        // null app or coreServer throws before any instance is created.
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(AdministrationSession.PROPERTY_ROOT_UI, app);
        properties.put(AdministrationSession.PROPERTY_CORE_SERVER, coreServer);
        final ComponentInstance instance = factory.newInstance(properties);
        logger.debug("\tCreated instance: {}", instance);
        // The component's instance object must be an AdministrationSession, otherwise this cast
        // throws after the instance was already created.
        sessionToInstance.put((AdministrationSession) instance.getInstance(), instance);
        return (AdministrationSession) instance.getInstance();
    }

    public static void shutdownSession(AdministrationSession session) {
        // The session must come from newSession and not be shut down yet: an unknown session makes
        // remove return null and the dispose call throw.
        sessionToInstance.remove(session).dispose();
    }

}
