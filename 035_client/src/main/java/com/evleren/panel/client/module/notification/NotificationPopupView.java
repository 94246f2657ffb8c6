/*
 * Builds a one-row popup that shows one notification at a time. The row holds an optional "(1/n)"
 * counter, the notification text, a mark-as-read link and a dismiss link. The owning manager calls
 * setNotification and setNotificationCount whenever the shown notification or the queue size
 * changes. Both click handlers send a read or hide request through the notification manager for
 * whichever notification is current when the click happens. Optional components are added to and
 * removed from the layout, not just hidden, so the row holds only what applies.
 */
package com.evleren.panel.client.module.notification;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.client.ClientRootUI;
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
     * The notification on display. It stays null until setNotification is first called, and both
     * click listeners read it when they fire, not when they are created.
     */
    private Notification notification;
    private Label count;
    private Label body;
    private Button markAsRead;
    
    public NotificationPopupView(final ClientRootUI app, final DefaultNotificationManager notificationManager)
    {
        setSizeUndefined();
        setSpacing(true);
        setMargin(true);
        addStyleName("v-tooltip");
        addStyleName("notification-popup");
        
        // The counter is created up front but stays in the layout only while two or more
        // notifications are queued. setNotificationCount moves it in and out at index 0.
        count = new Label();
        count.setSizeUndefined();
        addComponent(count);
        setComponentAlignment(count, Alignment.MIDDLE_LEFT);
        
        body = new Label();
        body.setSizeUndefined();
        addComponent(body);
        setComponentAlignment(body, Alignment.MIDDLE_LEFT);
        
        markAsRead = new Button();
        markAsRead.setCaption(app.getLanguage().get(MARK_AS_READ_LABEL));
        markAsRead.setDescription(app.getLanguage().get(MARK_AS_READ_DESCRIPTION));
        markAsRead.setSizeUndefined();
        markAsRead.addStyleName("link");
        addComponent(markAsRead);
        setComponentAlignment(markAsRead, Alignment.MIDDLE_LEFT);
        markAsRead.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // The request is built from the field at click time, so after setNotification
                // swaps notifications the button acts on the new one.
                notificationManager.sendNotificationRequest(new NotificationReadRequest(notification, true));
            }
        });
        
        Button dismiss = new Button();
        dismiss.setCaption(app.getLanguage().get(DISMISS_LABEL));
        dismiss.setDescription(app.getLanguage().get(DISMISS_DESCRIPTION));
        dismiss.setSizeUndefined();
        dismiss.addStyleName("link");
        addComponent(dismiss);
        setComponentAlignment(dismiss, Alignment.MIDDLE_LEFT);
        dismiss.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                notificationManager.sendNotificationRequest(new NotificationHideRequest(notification, true));
            }
        });
    }
    
    public synchronized void setNotification(Notification notification, String body)
    {
        // getComponentIndex returns -1 for a component that is not in the layout, which tells
        // whether mark-as-read is attached right now.
        boolean hasMarkAsRead = getComponentIndex(markAsRead) != -1;
        if (notification.isTransientType() && hasMarkAsRead)
            removeComponent(markAsRead);
        else if (!notification.isTransientType() && !hasMarkAsRead)
        {
            // Inserting at count minus one puts mark-as-read just before the last component, the
            // dismiss button added in the constructor, which restores the original order.
            addComponent(markAsRead, getComponentCount() - 1);
            setComponentAlignment(markAsRead, Alignment.MIDDLE_LEFT);
        }
        
        // Transient notifications get no mark-as-read link, and the visibility flag follows the
        // same rule as the attach and detach above.
        markAsRead.setVisible(!notification.isTransientType());
        
        this.notification = notification;
        this.body.setValue(body);
    }
    
    public synchronized void setNotificationCount(int count)
    {
        // The text is refreshed even while the label is detached. A count of 3 gives "(1/3)"; a
        // count of 1 gives "(1/1)", but the label is then removed below.
        this.count.setValue("(1/" + count + ")");
        boolean hasCount = getComponentIndex(this.count) != -1;
        // The counter appears only for two or more queued notifications and goes in at index 0 so
        // it comes before the body. Counts of 0 or 1 remove it.
        if (!hasCount && count > 1)
        {
            addComponent(this.count, 0);
            setComponentAlignment(this.count, Alignment.MIDDLE_LEFT);
        }
        else if (hasCount && count < 2)
            removeComponent(this.count);
    }
}
