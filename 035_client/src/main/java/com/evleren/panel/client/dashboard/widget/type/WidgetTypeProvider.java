package com.evleren.panel.client.dashboard.widget.type;

/**
 * This interface is used to provide a list or collection of Widget Types
 * registered via the class.
 *
 */
public interface WidgetTypeProvider {

	/**
	 * Registers the given widget type listener and notifies them of registered widget types.
	 * @param listener
	 */
	public void addWidgetTypeListener(WidgetTypeListener listener);
	
	/**
	 * This removes a widget listener from the provider.
	 * @param listener
	 */
	public void removeWidgetTypeListener(WidgetTypeListener listener);
}
