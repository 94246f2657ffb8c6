package com.evleren.panel.client.dashboard.widget.type;

/**
 * A simple registry for WidgetTypeProviders.
 *
 */
public interface WidgetTypeRegistry {

	/**
	 * This registers a Widget type provider with the application, allow
	 * users to choose new widgets to deploy.
	 * @param provider
	 */
	public void registerWidgetTypeProvider(WidgetTypeProvider provider);
	
	/**
	 * This removes a Widget type provider from the application.
	 * @param provider
	 */
	public void unregisterWidgetTypeProvider(WidgetTypeProvider provider);
}
