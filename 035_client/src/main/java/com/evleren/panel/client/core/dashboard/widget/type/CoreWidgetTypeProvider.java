/*
 * Supplies two built-in dashboard widget types, a multi-user widget and a personal stream widget,
 * to widget type listeners. The provider puts itself into a WidgetTypeRegistry through
 * bindWidgetTypeRegistry and takes itself out through unbindWidgetTypeRegistry. When a listener is
 * added, both types are pushed to it at once, built against the listener's own ClientRootUI so
 * their texts come from that UI. On removal the listener is sent freshly built instances of the
 * same two types.
 */
package com.evleren.panel.client.core.dashboard.widget.type;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.widget.type.WidgetType;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeListener;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeProvider;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeRegistry;

public class CoreWidgetTypeProvider implements WidgetTypeProvider
{
	/**
	 * Registration goes through the registry, which then calls addWidgetTypeListener and
	 * removeWidgetTypeListener on this provider.
	 */
	public void bindWidgetTypeRegistry(WidgetTypeRegistry registry)
	{
		registry.registerWidgetTypeProvider(this);
	}

	public void unbindWidgetTypeRegistry(WidgetTypeRegistry registry)
	{
		registry.unregisterWidgetTypeProvider(this);
	}
	
	@Override
	public void addWidgetTypeListener(WidgetTypeListener listener)
	{
		// Each listener gets its own instances, so the texts each type returns come from that
		// listener's ClientRootUI.
		listener.widgetTypeAdded(new MyStreamWidgetType(listener.getApp()));
		listener.widgetTypeAdded(new MultiUserWidgetType(listener.getApp()));
	}

	@Override
	public void removeWidgetTypeListener(WidgetTypeListener listener)
	{
		listener.widgetTypeRemove(new MyStreamWidgetType(listener.getApp()));
		listener.widgetTypeRemove(new MultiUserWidgetType(listener.getApp()));
	}

	
	/**
	 * Widget type whose name, description and category are each looked up through the app's __
	 * method with a fixed key, computed anew on every call. The factory name is a fixed class name
	 * string, the configuration is empty and there is no options component (null).
	 */
	private static class MultiUserWidgetType implements WidgetType
	{
		private ClientRootUI app;
		
		public MultiUserWidgetType(ClientRootUI app)
		{
			this.app = app;
		}
		
		@Override
		public String getName()
		{
			return app.__("com_evleren_panel_client_module_dashboard_widget_type_CoreWidgetTypeProvider_UsersLabel");
		}

		@Override
		public String getDescription()
		{
			return app.__("com_evleren_panel_client_module_dashboard_widget_type_CoreWidgetTypeProvider_UsersDescriptionLabel");
		}

		@Override
		public String getCategory()
		{
			return app.__("com_evleren_panel_client_module_dashboard_widget_type_CoreWidgetTypeProvider_GeneralLabel");
		}

		@Override
		public String getFactoryName()
		{
			return "com.evleren.panel.client.module.dashboard.MultiUsersDashboardWidget";
		}

		@Override
		public String getFactoryConfiguration()
		{
			return "";
		}

		@Override
		public Component getOptionsComponent()
		{
			return null;
		}
	}
	
	/**
	 * Same shape as MultiUserWidgetType but with its own name and description keys and factory
	 * class name. It shares the General category key, so both types fall under one category.
	 */
	private static class MyStreamWidgetType implements WidgetType
	{
		private ClientRootUI app;
		
		public MyStreamWidgetType(ClientRootUI app)
		{
			this.app = app;
		}
		
		@Override
		public String getName()
		{
			return app.__("com_evleren_panel_client_module_dashboard_widget_type_CoreWidgetTypeProvider_MyStreamLabel");
		}

		@Override
		public String getDescription()
		{
			return app.__("com_evleren_panel_client_module_dashboard_widget_type_CoreWidgetTypeProvider_MyStreamDescriptionLabel");
		}

		@Override
		public String getCategory()
		{
			return app.__("com_evleren_panel_client_module_dashboard_widget_type_CoreWidgetTypeProvider_GeneralLabel");
		}

		@Override
		public String getFactoryName()
		{
			return "com.evleren.panel.client.module.dashboard.MyStreamDashboardWidget";
		}

		@Override
		public String getFactoryConfiguration()
		{
			return "";
		}

		@Override
		public Component getOptionsComponent()
		{
			return null;
		}
	}
}
