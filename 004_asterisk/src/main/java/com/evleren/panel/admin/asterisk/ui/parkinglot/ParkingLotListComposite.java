/*
 * Shows the parking lots of the session's configuration model in a ModelCollectionTable and
 * handles its add, edit and delete actions. Rows come from a BeanItemContainer filled with the
 * values of the parking lot map, and the same map is handed to the base class together with the
 * model and the "parkingLot" name. Add and edit open ParkingLotPropertiesComposite in the main
 * composite, with null for a new lot. Delete builds an
 * AsteriskParkingLotConfigurationDeleteRequest and sends it through the CommunicationModule to a
 * target tied to the core server; its callbacks only report messages or errors.
 */
package com.evleren.panel.admin.asterisk.ui.parkinglot;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskParkingLotConfigurationDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty.FilterType;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a list of configured Parking Lots.
 * 
 */
public class ParkingLotListComposite
    extends ModelCollectionTable<AsteriskParkingLotConfiguration>
{
    /**
     * Serializable version identifier
     */
    private static final long serialVersionUID = -3601313447347950946L;
    
    private final static Logger logger = LoggerFactory.getLogger( ParkingLotListComposite.class );

    private final AdministrationRootUI rootUI;
    private final AsteriskAdministrationSession session;

    /**
     * Create a new instance of the Parking Lot List UI.
     * 
     * @param session The Asterisk administration session.
     */
    public ParkingLotListComposite( AsteriskAdministrationSession session )
    {
        // The container's rows are added from the map's values() when the table is built, while
        // the map itself is passed separately as the collection; the final argument is null.
        super( session.getRootUI(), 
               session.getRootUI().getMainComposite(), 
               new BeanItemContainer<AsteriskParkingLotConfiguration>( AsteriskParkingLotConfiguration.class, 
                                                           session.getConfigurationModel().getParkingLots().values() ),
               session.getConfigurationModel(), 
               "parkingLot", //$NON-NLS-1$
               session.getConfigurationModel().getParkingLots(),
               null );
        // Both fields are assigned only after the super call returns; generateVisibleProperies
        // relies on the inherited application field instead of rootUI.
        this.session = session;
        this.rootUI = session.getRootUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ModelCollectionTableProperty[] generateVisibleProperies()
    {
        // The cast throws ClassCastException unless the inherited application object is an
        // AdministrationRootUI. Each of the four columns binds a bean property name to a label
        // looked up by key, all with true and FilterType.STRING.
        AdministrationRootUI app = (AdministrationRootUI) application;
        return new ModelCollectionTableProperty[] {
                new ModelCollectionTableProperty( "name", app.__( "com_evleren_panel_admin_asterisk_ParkingLotListComposite_NameLabel" ), true, FilterType.STRING ), //$NON-NLS-1$,
                new ModelCollectionTableProperty( "identifier", app.__( "com_evleren_panel_admin_asterisk_ParkingLotListComposite_PBXIdentifierLabel" ), true, FilterType.STRING ), //$NON-NLS-1$,
                new ModelCollectionTableProperty( "destinationExtension", app.__( "com_evleren_panel_admin_asterisk_ParkingLotListComposite_DestinationExtensionLabel" ), true, FilterType.STRING ), //$NON-NLS-1$,
                new ModelCollectionTableProperty( "destinationContext", app.__( "com_evleren_panel_admin_asterisk_ParkingLotListComposite_DestinationContextLabel" ), true, FilterType.STRING ), //$NON-NLS-1$,
        };

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClick( ItemClickEvent event )
    {
        // Only double clicks act; a single click does nothing here. The clicked item id is
        // resolved to its bean through the data source and opened the same way as the edit action.
        if ( event.isDoubleClick() )
        {
            performEdit( getDataSource().getItem( event.getItemId() ).getBean() );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean allowAdd()
    {
        // Add, edit and delete are all enabled for parking lots.
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean allowEdit()
    {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean allowDelete()
    {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAdd()
    {
        // Passing null instead of an existing parking lot is what distinguishes the add path from
        // edit.
        rootUI.getMainComposite().openContentComposite( new ParkingLotPropertiesComposite( rootUI, null ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performEdit( AsteriskParkingLotConfiguration parkingLot )
    {
        rootUI.getMainComposite().openContentComposite( new ParkingLotPropertiesComposite( rootUI, parkingLot ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performDelete( Set<AsteriskParkingLotConfiguration> selectedObjects )
    {
        // The whole selection goes into one request, so deleting several rows is a single send.
        AsteriskParkingLotConfigurationDeleteRequest request = new AsteriskParkingLotConfigurationDeleteRequest( selectedObjects );
        CommunicationModule communicationModule = rootUI.getModule( CommunicationModule.class );
        // The target is the request channel name followed by "-" and the core server id. For
        // example, id 7 gives "com.evleren.panel.server.core.asterisk.config.request-7".
        StringBuilder targetSocket = new StringBuilder();
        targetSocket.append( "com.evleren.panel.server.core.asterisk.config.request" ); //$NON-NLS-1$
        targetSocket.append( "-" ); //$NON-NLS-1$
        targetSocket.append( session.getCoreServer().getId() );
        // This method does not remove rows from the table itself; on success it only reacts to the
        // reply message.
        communicationModule.send( targetSocket.toString(), request, new RequestClient.Callback() {

            @Override
            public void onSuccess( final Reply reply )
            {
                // A successful reply with a null message shows nothing; a non-null message is
                // shown as a warning even though the send succeeded.
                if ( reply.getMessage() != null )
                {
                    rootUI.access( new Runnable() {

                        @Override
                        public void run()
                        {
                            Notification.show( reply.getMessage(), Notification.Type.WARNING_MESSAGE );
                        }
                    } );
                }
            }

            @Override
            public void onException( final Exception exception )
            {
                // The error is logged and shown in an error dialog whose text appends
                // exception.getMessage(), which appears as "null" when the exception carries no
                // message.
                rootUI.access( new Runnable() {

                    @Override
                    public void run()
                    {
                        logger.error( "Exception deleting asterisk parking lot : ", exception ); //$NON-NLS-1$
                        StringBuilder message = new StringBuilder();
                        message.append( "There was a problem deleting the parking lot: " ); //$NON-NLS-1$
                        message.append( exception.getMessage() );
                        rootUI.openErrorDialog( message.toString(), exception );
                    }
                } );
            }
        } );
    }
}
