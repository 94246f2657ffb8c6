/*
 * Renders one notification as a full-width card 60px high, in three rows: icon, title and hide
 * button; the caller's custom component; and a relative time label. Clicking anywhere in the card
 * asks the manager to flip the read flag, and the hide button asks it to hide the notification.
 * Neither action changes the view directly. While attached, the view listens to the notification's
 * "read" property, and the "unread" style changes only when that property changes. Those updates
 * run through the UI's access method because change events can come from outside the UI's request
 * thread.
 */
package com.evleren.panel.client.core.notification;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientUtils;
import com.evleren.panel.client.notification.impl.NotificationClientModuleImpl;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.request.NotificationHideRequest;
import com.evleren.panel.lib.core.request.NotificationReadRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BaseNotificationView extends Panel implements PropertyChangeListener
{
    private static final long serialVersionUID = 1684666111761293397L;
    /**
     * Fixed at construction, so one view always shows the same notification and only tracks its
     * read state afterwards.
     */
    private final Notification notification;
    private final NotificationClientModuleImpl manager;



    /**
     * Constructs a base notification view using the data found in the 
     * {@link Notification}.
     * @param manager the {@link NotificationClientModuleImpl}
     * @param notification the notification to render
     * @param custom the custom row contents, or null to show an error label
     */
    public BaseNotificationView(final NotificationClientModuleImpl manager, final Notification notification,
            final Component custom)
    {
        this.manager = manager;
        this.notification = notification;

        setWidth("100%");
        setHeight("60px");
        addStyleName("notification");


        final VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();
        rootLayout.setMargin(true);
        rootLayout.addLayoutClickListener(new LayoutEvents.LayoutClickListener()
        {
            private static final long serialVersionUID = 914796341320392697L;
            
            @Override
            public void layoutClick(LayoutEvents.LayoutClickEvent event)
            {
                // The request asks for the opposite of the current flag, so each click toggles it.
                // The style follows later through propertyChange, not here.
                setRead(!notification.isRead());
            }
        });
        setContent(rootLayout);

        final HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        topLayout.setHeight("20px");
        topLayout.setSpacing(true);

        rootLayout.addComponent(topLayout);
        
        final Image icon = new Image();
        icon.setSource(new ThemeResource(notification.getIconPath()));
        icon.setWidth("20px");
        icon.setHeight("20px");

        topLayout.addComponent(icon);

        final Label title = new Label();
        // Without an i18n key the title label is left empty rather than failing.
        if (notification.getTitleI18nKey() != null)
        {
        	title.setValue(manager.getRootUI().__(notification.getTitleI18nKey()));
        }
        // A null width sizes the label to its text. The expand ratio below gives the title's slot
        // the spare width, which pushes the hide button to the right edge.
        title.setWidth(null);
        title.setHeight("20px");
        title.addStyleName("title");

        topLayout.addComponent(title);
        topLayout.setExpandRatio(title, 1.0F);

        final Button hideButton = new Button();
        hideButton.addStyleName("link");
        hideButton.setIcon(new ThemeResource("images/delete-small.png"));
        hideButton.addStyleName("dismiss-button");
        hideButton.setWidth("20px");
        hideButton.setHeight("20px");
        hideButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 9216686269848010811L;

            @Override
            public void buttonClick(final Button.ClickEvent event)
            {
                setHidden();
            }
        });
        topLayout.addComponent(hideButton);

        final HorizontalLayout midLayout = new HorizontalLayout();
        midLayout.setMargin(new MarginInfo(false, false, false, true));
        midLayout.setHeight("22px");
        midLayout.setWidth("100%");
        midLayout.addStyleName("mid-layout");

        rootLayout.addComponent(midLayout);
        // A null custom component is replaced by a fixed error text, so the middle row is never
        // empty.
        if (custom != null)
        {
            midLayout.addComponent(custom);
        }
        else
        {
            midLayout.addComponent(new Label("There was an error constructing this notification."));
        }

        final HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setHeight("16px");
        bottomLayout.setWidth("100%");

        rootLayout.addComponent(bottomLayout);

        final Label timeAgo = new Label();
        // The relative time text is set once at construction and is not refreshed anywhere in this
        // class.
        timeAgo.setValue(ClientUtils.timeAgo(notification.getTime()));
        timeAgo.setWidth(null);
        timeAgo.setHeight("20px");
        timeAgo.addStyleName("time-ago");

        bottomLayout.addComponent(timeAgo);
        bottomLayout.setComponentAlignment(timeAgo, Alignment.MIDDLE_RIGHT);
    }
    
    /**
     * Listening is bound to attach and detach, so the notification has this view as a listener
     * only while it is in a UI. The immediate updateReadState picks up any change made while the
     * view was detached.
     */
    @Override
    public void attach()
    {
    	super.attach();
		notification.addPropertyChangeListener("read", this);
		updateReadState();
    }
    
    @Override
    public void detach()
    {
    	super.detach();
		notification.removePropertyChangeListener("read", this);
    }

    /**
     * Keeps the "unread" style exactly when the notification's read flag is false. Adding or
     * removing a style that is already in that state has no effect.
     */
    private void updateReadState()
    {
		if (notification.isRead())
		{
			removeStyleName("unread");
		}
		else
		{
			addStyleName("unread");
		}
    }

    /**
     * Runs under UI.access so the style change holds the session lock and is pushed to the client.
     * getUI() is available here because the listener exists only between attach and detach.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    	getUI().access(new Runnable()
    	{
			@Override
			public void run()
			{
				updateReadState();
			}
    	});
    }

    /**
     * Sends a request only; the local notification and style stay unchanged until the read
     * property change arrives.
     */
    private void setRead(final boolean read)
    {
        manager.sendNotificationRequest(new NotificationReadRequest(notification, read));
    }

    private void setHidden()
    {
        // Always asks to hide; the card has no way to unhide.
        manager.sendNotificationRequest(new NotificationHideRequest(notification, true));
    }
}
