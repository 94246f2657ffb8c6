/*
 * Keeps process-wide registries, in static concurrent maps, of OSGi ComponentFactory services by
 * component name and of the widgets built from them. The registration callbacks add and drop
 * factories. buildWidget looks a factory up by name, creates a component instance whose properties
 * carry the UI and configuration string, and records the widget against its ComponentInstance and
 * in a per-name set. shutdownWidget and factory unregistration dispose those instances and drop
 * the bookkeeping.
 */
package com.evleren.panel.client.dashboard;

import com.evleren.panel.client.ClientRootUI;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Manages {@link DashboardWidget}s by providing a mechanism for creating them.</p>
 *
 */

public class DashboardWidgetFactoryManager {
    private static final Logger logger = LoggerFactory.getLogger(DashboardWidgetFactoryManager.class);

    /**
     * Static, so every manager instance and the static helpers share the same registries.
     */
    private static final ConcurrentMap<String, ComponentFactory> nameToFactories = new ConcurrentHashMap<String, ComponentFactory>();
    private static final ConcurrentMap<DashboardWidget, ComponentInstance> widgetToComponentInstance = new ConcurrentHashMap<DashboardWidget, ComponentInstance>();
    private static final ConcurrentMap<String, Set<DashboardWidget>> nameToWidgets = new ConcurrentHashMap<String, Set<DashboardWidget>>();

    public DashboardWidgetFactoryManager() {
        logger.debug("Creating DashboardWidgetFactoryManager");
    }

    /**
     * Keyed by the "component.name" property; a later factory with the same name replaces the
     * earlier one.
     */
    public void widgetFactoryRegistered(ComponentFactory factory, Map<String, Object> properties) {
        String name = (String) properties.get("component.name");
        logger.debug("Registering DashboardWidgetFactory: {}", name);
        nameToFactories.put(name, factory);
    }

    public void widgetFactoryUnregistered(ComponentFactory factory, Map<String, Object> properties) {
        String name = (String) properties.get("component.name");
        logger.debug("Unregistering DashboardWidgetFactory: {}", name);
        nameToFactories.remove(name);

        // Disposes every widget recorded under this factory name; if none were built, nothing more
        // is done.
        final Set<DashboardWidget> widgets = nameToWidgets.remove(name);
        if(widgets != null) {
            for(DashboardWidget widget : widgets) {
                shutdownWidget(widget);
            }
        } else {
            return;
        }

    }

    /**
     * Tolerates widgets it did not build: a missing instance or name set is simply skipped.
     */
    public static void shutdownWidget(DashboardWidget widget) {
        final ComponentInstance instance = widgetToComponentInstance.remove(widget);
        if(instance != null) {
            // TODO: Call shutdown here.
            instance.dispose();
        }
        final Set<DashboardWidget> widgets = nameToWidgets.get(widget.getName());
        if(widgets != null) {
            widgets.remove(widget);
        }
    }


    public static DashboardWidget buildWidget(ClientRootUI app, String name, String configurationString) {

        // An unknown name throws IllegalStateException before any instance is created.
        final ComponentFactory factory = nameToFactories.get(name);
        if(factory == null) {
            throw new IllegalStateException("No widget factory named " + name);
        }

        // Keys match those DashboardWidget.startup reads; Hashtable rejects null values, so a null
        // app or configurationString throws NullPointerException here.
        final Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(DashboardWidget.PROPERTY_APP, app);
        properties.put(DashboardWidget.PROPERTY_CONFIG_STRING, configurationString);

        final ComponentInstance instance = factory.newInstance(properties);

        // Throws ClassCastException if the factory produces something other than a
        // DashboardWidget.
        final DashboardWidget widget = (DashboardWidget) instance.getInstance();

        widgetToComponentInstance.put(widget, instance);

        // putIfAbsent settles a race with a concurrent build for the same name: whichever set
        // lands in the map first is used by both. CopyOnWriteArraySet lets
        // widgetFactoryUnregistered iterate while entries are removed.
        Set<DashboardWidget> widgetSet = nameToWidgets.get(name);
        if(widgetSet == null) {
            final Set<DashboardWidget> value = new CopyOnWriteArraySet<DashboardWidget>();
            widgetSet = nameToWidgets.putIfAbsent(name, value);
            if(widgetSet == null) {
                widgetSet = value;
            }
        }
        widgetSet.add(widget);

        return widget;
    }

}
