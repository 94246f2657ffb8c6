/*
 * Builds the phone-system submenu of the administration menu: buildItem sets the parent caption
 * and attaches seven child entries. Each child has an anonymous Command that opens a screen in the
 * main composite. Every screen receives the session field that AbstractAsteriskMenuItem.startup
 * looks up, so startup must have run before any entry is selected, otherwise a null session is
 * passed on. Children appear in the order of the addItem calls (conference rooms, extensions,
 * extension groups, parking lots, PBX connections, queues, queue alerts), not in the order the
 * caption keys are declared.
 */
package com.evleren.panel.admin.asterisk.ui.menu.items;

import com.vaadin.ui.MenuBar.Command;
import com.vaadin.ui.MenuBar.MenuItem;
import com.evleren.panel.admin.asterisk.ui.confroom.ConfRoomListComposite;
import com.evleren.panel.admin.asterisk.ui.extension.ExtensionListComposite;
import com.evleren.panel.admin.asterisk.ui.extensiongroup.ExtensionGroupListComposite;
import com.evleren.panel.admin.asterisk.ui.parkinglot.ParkingLotListComposite;
import com.evleren.panel.admin.asterisk.ui.pbxserver.PBXServerListComposite;
import com.evleren.panel.admin.asterisk.ui.queue.QueueAlertPresenter;
import com.evleren.panel.admin.asterisk.ui.queue.QueueListComposite;

/**
 * Provides menu items for the entire Asterisk system.
 * 
 */
public class AsteriskMenuItem
    extends AbstractAsteriskMenuItem
{
    /**
     * The caption for the MenuItem that opens the Asterisk settings
     */
    private static final String I18N_KEY_MAIN_CAPTION = "com.evleren.panel.admin.menu.asterisk.phone_system_settings"; //$NON-NLS-1$
    
    /**
     * The caption for the PBX Connections MenuItem
     */
    private static final String I18N_KEY_PBX_CONNECTIONS_CAPTION = "com.evleren.panel.admin.menu.asterisk.pbx_connections"; //$NON-NLS-1$

    /**
     * The caption for the Extensions MenuItem
     */
    private static final String I18N_KEY_EXTENSIONS_CAPTION = "com.evleren.panel.admin.menu.asterisk.extensions"; //$NON-NLS-1$
    
    /**
     * The caption for the Extension Groups MenuItem
     */
    private static final String I18N_KEY_EXTENSION_GROUPS_CAPTION = "com.evleren.panel.admin.menu.asterisk.extension_groups"; //$NON-NLS-1$
    
    /**
     * The caption for the Queues MenuItem
     */
    private static final String I18N_KEY_QUEUES_CAPTION = "com.evleren.panel.admin.menu.asterisk.queues"; //$NON-NLS-1$
    
    /**
     * The caption for the Queue Alerts MenuItem
     */
    private static final String I18N_KEY_QUEUE_ALERT_CAPTION = "com.evleren.panel.admin.menu.asterisk.queue_alerts"; //$NON-NLS-1$

    /**
     * The caption for the Asterisk conference rooms MenuItem
     */
    private static final String I18N_KEY_CONF_ROOMS_CAPTION = "com.evleren.panel.admin.menu.asterisk.conference_rooms"; //$NON-NLS-1$

    /**
     * The caption for the Asterisk parking lots MenuItem
     */
    private static final String I18N_KEY_PARKING_LOTS_CAPTION = "com.evleren.panel.admin.menu.asterisk.parking_lots"; //$NON-NLS-1$

    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSortOrder()
    {
        // Fixed position value for this item among the administration menu items;
        // StatusSyncMenuItem returns 81.
        return 40;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildItem( MenuItem item )
    {
        // The parent entry only carries the caption and gets no command of its own; the child
        // entries below do all the work.
        item.setText( rootUI.__( I18N_KEY_MAIN_CAPTION ) );
        
        // The caption text is looked up once, when the menu is built, and each child keeps the
        // string returned at that time.
        item.addItem( rootUI.__( I18N_KEY_CONF_ROOMS_CAPTION ), new Command() {
            private static final long serialVersionUID = 2174303782097448673L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                // A new list composite is created on every selection, and it reads the session
                // field at click time rather than at build time.
                rootUI.getMainComposite().openContentComposite( new ConfRoomListComposite( session ) );
            }
        } );
        
        item.addItem( rootUI.__( I18N_KEY_EXTENSIONS_CAPTION ), new Command() {
            private static final long serialVersionUID = -5660280797217469774L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                rootUI.getMainComposite().openContentComposite( new ExtensionListComposite( session ) );
            }
        } );

        item.addItem( rootUI.__( I18N_KEY_EXTENSION_GROUPS_CAPTION ), new Command() {
            private static final long serialVersionUID = -3431636573351584753L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                rootUI.getMainComposite().openContentComposite( new ExtensionGroupListComposite( session ) );
            }
        } );

        item.addItem( rootUI.__( I18N_KEY_PARKING_LOTS_CAPTION ), new Command() {
            private static final long serialVersionUID = 3453983376568639015L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                // Parking lots open ParkingLotListComposite, whose add and edit actions lead on to
                // ParkingLotPropertiesComposite.
                rootUI.getMainComposite().openContentComposite( new ParkingLotListComposite( session ) );
            }
        } );

        item.addItem( rootUI.__( I18N_KEY_PBX_CONNECTIONS_CAPTION ), new Command() {
            private static final long serialVersionUID = -5620114149680196283L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                rootUI.getMainComposite().openContentComposite( new PBXServerListComposite( session ) );
            }
        } );

        item.addItem( rootUI.__( I18N_KEY_QUEUES_CAPTION ), new Command() {
            private static final long serialVersionUID = 3882252444561338453L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                rootUI.getMainComposite().openContentComposite( new QueueListComposite( session ) );
            }
        } );

        item.addItem( rootUI.__( I18N_KEY_QUEUE_ALERT_CAPTION ), new Command() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                // Queue alerts open a presenter type rather than a list composite, but it is
                // handed the same session as the other entries.
                rootUI.getMainComposite().openContentComposite( new QueueAlertPresenter( session ) );
            }
        } );
    }
}
