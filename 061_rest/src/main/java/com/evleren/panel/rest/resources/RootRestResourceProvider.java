package com.evleren.panel.rest.resources;

import com.evleren.panel.rest.service.DefaultRestResourceProvider;

import org.osgi.framework.FrameworkUtil;

/**
 * Base for root resources that serve no resource of their own and only route to factory-made
 * sub-resources.
 */
public class RootRestResourceProvider extends DefaultRestResourceProvider {

    public RootRestResourceProvider( String componentName ) {
        super();

        // Sets the bundle context and component name directly, as startup would otherwise do from
        // the component context.
        bundleContext = FrameworkUtil.getBundle( LiveProvider.class ).getBundleContext();
        this.componentName = componentName;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The shutdown method never reads its context, so null is enough here to dispose instances
        // and release factories.
        shutdown( null );
    }

    @Override
    protected Object generateResource( String key, boolean getByName ) {
        // Null makes getResource answer 404, and getSubResource passes it as a null parent, so
        // only static children are resolved.
        return null;
    }

}
