/*
 * A horizontal bar styled as a tooltip that shows one popup notification at a time. Left to right,
 * it holds an optional "(1/n)" counter, the body text, a mark-as-read link and a dismiss link. The
 * owner calls setNotification to change which notification is shown and which one the links act
 * on, and setNotificationCount to update the counter. Both methods add or remove children as
 * needed, and the bar keeps that left-to-right order. Link clicks send read or hide requests
 * through the module passed to the constructor.
 */
package com.evleren.panel.client.core.notification;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.notification.NotificationClientModule;
import com.evleren.panel.lib.core.model.Notification;
import com.evleren.panel.lib.core.request.NotificationHideRequest;
import com.evleren.panel.lib.core.request.NotificationReadRequest;

public class NotificationPopupView extends HorizontalLayout
{
	private static final String DISMISS_DESCRIPTION = "com_evleren_panel_client_module_notification_NotificationPopupView_DismissDescription";
	private static final String MARK_AS_READ_DESCRIPTION = "com_evleren_panel_client_module_notification_NotificationPopupView_MarkAsReadDescription";
	private static final String MARK_AS_READ_LABEL = "com_evleren_panel_client_module_notification_NotificationPopupView_MarkAsReadLabel";
	private static final String DISMISS_LABEL = "com_evleren_panel_client_module_notification_NotificationPopupView_DismissLabel";

    private static final long serialVersionUID = 1L;
    /**
     * Read by the button listeners at click time, so each click acts on whatever notification
     * setNotification stored last.
     */
    private Notification notification;
    private Label count;
    private Label body;
    private Button markAsRead;

    public NotificationPopupView(final ClientRootUI app, final NotificationClientModule defaultNotificationManager)
    {
    	setSizeUndefined();
        setSpacing(true);
        setMargin(true);
        addStyleName("v-tooltip");
        addStyleName("notification-popup");
        // Added here with empty text. setNotificationCount later removes it or re-inserts it at
        // index 0, depending on the count.
        count = new Label();
        count.setSizeUndefined();
        addComponent(count);
        setComponentAlignment(count, Alignment.MIDDLE_LEFT);
        body = new Label();
        body.setSizeUndefined();
        addComponent(body);
        setComponentAlignment(body, Alignment.MIDDLE_LEFT);
        markAsRead = new Button();
        markAsRead.setCaption(app.__(MARK_AS_READ_LABEL));
        markAsRead.setDescription(app.__(MARK_AS_READ_DESCRIPTION));
        markAsRead.setSizeUndefined();
        markAsRead.addStyleName("link");
        addComponent(markAsRead);
        setComponentAlignment(markAsRead, Alignment.MIDDLE_LEFT);
        markAsRead.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
        	public void buttonClick(final Button.ClickEvent event)
        	{
                defaultNotificationManager.sendNotificationRequest(new NotificationReadRequest(notification, true));
        	}
        });

        Button dismissButton = new Button();
        dismissButton.setCaption(app.__(DISMISS_LABEL));
        dismissButton.setDescription(app.__(DISMISS_DESCRIPTION));
        dismissButton.setSizeUndefined();
        dismissButton.addStyleName("link");
        addComponent(dismissButton);
        setComponentAlignment(dismissButton, Alignment.MIDDLE_LEFT);
        dismissButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
        	public void buttonClick(final Button.ClickEvent event)
        	{
                defaultNotificationManager.sendNotificationRequest(new NotificationHideRequest(notification, true));
        	}
        });
    }

    /**
     * Both setters synchronize on this view, so two callers cannot interleave their add and remove
     * steps on the children.
     */
    public synchronized void setNotification(final Notification notification, final String contents)
    {
        // getComponentIndex returns -1 for a component that is not a child, so this shows whether
        // the link is currently in the bar.
        final boolean isMarkAsReadAttached = getComponentIndex(markAsRead) != -1;
        // Transient notifications get no mark-as-read link. It is removed when one is shown and
        // put back for the next non-transient one.
        if (notification.isTransientType() && isMarkAsReadAttached)
        {
        	removeComponent(markAsRead);
        }
        else if (!notification.isTransientType() && !isMarkAsReadAttached)
        {
        	// The insert position is one before the end, which places the link just ahead of the
        	// dismiss button. For example, with children [count, body, dismiss] the index is 2,
        	// giving [count, body, markAsRead, dismiss].
        	addComponent(markAsRead, getComponentCount() - 1);
            setComponentAlignment(markAsRead, Alignment.MIDDLE_LEFT);
        }
        
        markAsRead.setVisible(!notification.isTransientType());

        this.notification = notification;
        body.setValue(contents);
    }

    public synchronized void setNotificationCount(final int count)
    {
        // The shown notification is always presented as the first, so a count of 3 displays
        // "(1/3)".
        this.count.setValue("(1/" + count + ")");
        final boolean isCountAttached = getComponentIndex(this.count) != -1;
        // The counter appears only for two or more, at index 0 so it leads the bar. With a count
        // of 1 the text "(1/1)" is still set, but the label is removed.
        if (!isCountAttached && count > 1)
        {
        	addComponent(this.count, 0);
            setComponentAlignment(this.count, Alignment.MIDDLE_LEFT);
        }
        else if (isCountAttached && count < 2)
        {
        	removeComponent(this.count);
        }
    }
}
