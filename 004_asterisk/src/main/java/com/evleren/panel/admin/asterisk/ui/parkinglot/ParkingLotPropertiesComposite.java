/*
 * Edit form for one parking lot, configured entirely through base-class setters in the
 * constructor. These supply the object to edit (null when adding), a list container, the parent
 * model and parking lot map, and a form section factory name. The list's "name" column is rendered
 * by a ColumnGenerator that shows "name (identifier)" and keeps each label current by listening to
 * both bean properties. newObject supplies a configuration with empty strings in the four fields
 * that the list table shows.
 */
package com.evleren.panel.admin.asterisk.ui.parkinglot;

import java.util.HashMap;
import java.util.Map;

import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.Property.ValueChangeNotifier;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.ColumnGenerator;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;

/**
 * Provides a UI to modify asterisk parking lot details.
 * 
 */
public class ParkingLotPropertiesComposite
    extends AdministrationEditComposite<AsteriskParkingLotConfiguration>
{
    /**
     * Serializable verson identification
     */
    private static final long serialVersionUID = 5191629888588670018L;

    public ParkingLotPropertiesComposite( AdministrationRootUI rootUI, AsteriskParkingLotConfiguration parkingLot )
    {
        super( rootUI );

        // The session is looked up by the same key that AbstractAsteriskMenuItem uses, since only
        // rootUI is passed in.
        AsteriskAdministrationSession session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession( "com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession" ); //$NON-NLS-1$

        setShowList( true );
        // parkingLot may be null, which is what ParkingLotListComposite.performAdd passes.
        setObject( parkingLot );
        // The list container is created empty here.
        setListContainer( new BeanItemContainer<AsteriskParkingLotConfiguration>( AsteriskParkingLotConfiguration.class ) );
        setParentAndCollection( session.getConfigurationModel(), 
                                "parkingLot", //$NON-NLS-1$
                                session.getConfigurationModel().getParkingLots() );
        // The generator's listeners map is keyed by item id and keeps the latest listener for each
        // row, so a regenerated cell stops older labels for that row from being updated.
        setListHeaderColumnName( "name", new ColumnGenerator() { //$NON-NLS-1$
            private static final long serialVersionUID = -4394600894826631376L;

            private final Map<Object, ValueChangeListener> listeners = new HashMap<Object, ValueChangeListener>();

            @Override
            public Object generateCell( Table source, Object itemId, Object columnId )
            {
                @SuppressWarnings( "unchecked" )
                BeanItem<AsteriskParkingLotConfiguration> item = (BeanItem<AsteriskParkingLotConfiguration>) source.getItem( itemId );
                final AsteriskParkingLotConfiguration parkingLot = item.getBean();
                // Example: name "Lot A" and identifier "701" give "Lot A (701)"; a null name or
                // identifier appears as "null".
                final Label label = new Label( getNameAndIdentifier( parkingLot ) );
                label.addStyleName( "column-type-value" ); //$NON-NLS-1$

                ValueChangeListener listener = new ValueChangeListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void valueChange( ValueChangeEvent event )
                    {
                        // The listener rebuilds the whole text from the bean, so a change to
                        // either property refreshes both parts of the label.
                        label.setValue( getNameAndIdentifier( parkingLot ) );
                    }
                };

                @SuppressWarnings( "unchecked" )
                Property<String> propName =  (Property<String>) source.getContainerProperty( itemId, "name" ); //$NON-NLS-1$
                ValueChangeNotifier notifier = (ValueChangeNotifier) propName;
                // The property must implement ValueChangeNotifier or the cast throws. Bean item
                // properties do. Each generateCell call replaces the listener of the previous call.
                ValueChangeListener previous = listeners.put( itemId, listener );
                if ( previous != null )
                {
                    notifier.removeValueChangeListener( previous );
                }
                notifier.addValueChangeListener( listener );

                @SuppressWarnings( "unchecked" )
                Property<String> propIdentifier =  (Property<String>) source.getContainerProperty( itemId, "identifier" ); //$NON-NLS-1$
                notifier = (ValueChangeNotifier) propIdentifier;
                // The same previous listener was also added to the identifier property on the
                // earlier call, so it is removed here too; both properties then hold only the
                // newest listener for this row.
                if ( previous != null )
                {
                    notifier.removeValueChangeListener( previous );
                }
                notifier.addValueChangeListener( listener );

                return label;
            }
            
            final String getNameAndIdentifier( AsteriskParkingLotConfiguration parkingLot )
            {
                StringBuilder sb = new StringBuilder();
                sb.append( parkingLot.getName() );
                sb.append( " (" ); //$NON-NLS-1$
                sb.append( parkingLot.getIdentifier() );
                sb.append( ")" ); //$NON-NLS-1$
                return sb.toString();
            }
        } );

        // This parameter name matches the "parkingLot" name passed to setParentAndCollection.
        setPrimaryObjectParameterName( "parkingLot" ); //$NON-NLS-1$
        setComponentFactoryName( "com.evleren.panel.admin.factory.AsteriskParkingLotFormSection" ); //$NON-NLS-1$
    }
       
    /**
     * {@inheritDoc}
     */
    @Override
    protected AsteriskParkingLotConfiguration newObject()
    {
        // Empty strings instead of nulls mean a new lot's list header reads " ()" rather than
        // "null (null)".
        AsteriskParkingLotConfiguration result = new AsteriskParkingLotConfiguration();
        result.setName( "" ); //$NON-NLS-1$
        result.setIdentifier( "" ); //$NON-NLS-1$
        result.setDestinationExtension( "" ); //$NON-NLS-1$
        result.setDestinationContext( "" ); //$NON-NLS-1$
        return result;
    }
}
