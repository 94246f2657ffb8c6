/*
 * Adds a single menu entry with no submenu that opens the status sync properties editor, using the
 * configuration held by the session that AbstractAsteriskMenuItem.startup sets.
 */
package com.evleren.panel.admin.asterisk.ui.menu.items;

import com.vaadin.ui.MenuBar.Command;
import com.vaadin.ui.MenuBar.MenuItem;
import com.evleren.panel.admin.asterisk.ui.statussync.StatusSyncPropertiesComposite;

/**
 * Provides a menu item for the asterisk status sync configuration.
 * 
 */
public class StatusSyncMenuItem
    extends AbstractAsteriskMenuItem
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSortOrder()
    {
        return 81;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildItem( MenuItem item )
    {
        item.setText( rootUI.__( "com_evleren_panel_admin_asterisk_ui_menu_items_StatusMappingMenuItem_MenuItemLabel" ) ); //$NON-NLS-1$
        item.setCommand( new Command() {
            private static final long serialVersionUID = -6910494302245901795L;

            @Override
            public void menuSelected( MenuItem selectedItem )
            {
                // The config object is fetched from the session model on each selection, so the
                // editor gets whatever the model holds at that moment; it is passed rootUI rather
                // than the session.
                rootUI.getMainComposite().openContentComposite( new StatusSyncPropertiesComposite( rootUI, session.getConfigurationModel().getAsteriskStatusSyncConfig() ) );
            }
        } );
    }
}
