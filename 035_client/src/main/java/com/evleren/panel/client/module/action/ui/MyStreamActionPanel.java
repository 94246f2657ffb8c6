/*
 * Builds a fixed 500 by 500 pixel panel that holds a captioned inner panel hosting a
 * MyStreamDashboardWidget, which is started with the same properties map. open and close pass
 * straight through to the widget. Escape fires the cancel listener. Every setVisible call moves
 * focus to the widget's current conversation view, both at once and again after a short delay.
 */
package com.evleren.panel.client.module.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.module.dashboard.MyStreamDashboardWidget;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * My Stream action panel.
 * Setup and display the MyStreamDashboardWidget component.
 */
@SuppressWarnings("serial")
public class MyStreamActionPanel extends ActionPanel {
	private final static String MY_STREAM_LABEL="com_evleren_panel_client_module_action_MyStreamAction_MyStreamLabel";
	
	private static final long serialVersionUID = 1L;

	private MyStreamDashboardWidget myStreamDashboardWidget;
	private Panel innerPanel;
	
	// external objects
	private Map<String,Object> properties;
	private ClientRootUI app;
	
	public MyStreamActionPanel(Map<String,Object> properties) {
		this.properties=properties;

		// The properties must hold a ClientRootUI under "app"; it is needed for the caption lookup
		// below and for later UI access.
		this.app=(ClientRootUI)properties.get("app");
		
		setWidth("500px");
		setHeight("500px");
		
		VerticalLayout mainLayout=new VerticalLayout();
		mainLayout.setMargin(true);
		mainLayout.setSizeFull();
		
		setContent(mainLayout);
		
		// panel
		innerPanel=new Panel();
		innerPanel.setSizeFull();
		innerPanel.setCaption(app.getLanguage().get(MY_STREAM_LABEL));
		mainLayout.addComponent(innerPanel);
		
		myStreamDashboardWidget=new MyStreamDashboardWidget();
		// The widget is started with the full properties map before it becomes the inner panel's
		// content.
		myStreamDashboardWidget.startup(properties);
		innerPanel.setContent(myStreamDashboardWidget);
	}
	
	public void open() {
		if (myStreamDashboardWidget!=null) myStreamDashboardWidget.open();
	}
	
	public void close() {
		if (myStreamDashboardWidget!=null) myStreamDashboardWidget.close();
	}

	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			ShortcutAction sa=(ShortcutAction)action;
			// Escape is the only key handled; any other action falls through without effect.
			if (sa.getKeyCode()==ShortcutAction.KeyCode.ESCAPE) {
				fireCancelListener();
				return;
			}
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// focus again shortly after, once the popup has been rendered
		final Timer t=new Timer();
		// A new Timer is created on every call; after 100 ms its task runs the focus again inside
		// app.access.
		t.schedule(new TimerTask() {
			public void run() {
				// Cancelling from inside the task ends this one-shot Timer's thread once the task
				// finishes.
				t.cancel();
				app.access(new Runnable() {
					@Override
					public void run() {
						focus();
						myStreamDashboardWidget.getCurrentConversationView().forceFocus();
					}
				});
			}
		}, 100);
		// The immediate focus runs in the current call, whether visible is true or false.
		focus();
		myStreamDashboardWidget.getCurrentConversationView().forceFocus();
	}
}
