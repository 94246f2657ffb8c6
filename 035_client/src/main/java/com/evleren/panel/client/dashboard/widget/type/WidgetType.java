package com.evleren.panel.client.dashboard.widget.type;

import com.vaadin.ui.Component;

/**
 * This is a interface defining a WidgetType, which is simply
 * a description of how the Dashboard can obtain and attach a widget. No
 * widget is maintained by the type - simply where to obtain it.
 * 
 * All widgets have names and descriptions.  These can be overridden
 * when deploying a widget, allowing custom labeling.  The categories
 * of widgets are US spelling only and are not overridable when deployed.
 * 
 * The options component is a Vaadin component that should be returned so
 * the Component that deploys the Widget to the Dashboard can allow users 
 * to customize the widget.
 * 
 *
 */
public interface WidgetType {
	
	/**
	 * The name of the Widget.
	 * @return
	 */
	public String getName();
	
	/**
	 * The description of the widget.
	 * @return
	 */
	public String getDescription();
	
	/**
	 * The category associated with the widget.
	 * @return
	 */
	public String getCategory();
	
	/**
	 * A Component containing user specified parameters
	 * for the widget.
	 * @return
	 */
	public Component getOptionsComponent();
	
	/**
	 * The name of the factory used for obtaining a widget
	 * of this type.
	 * @return
	 */
	public String getFactoryName();
	
	/**
	 * Configuration for the particular factory.
	 * @return
	 */
	public String getFactoryConfiguration();
}
