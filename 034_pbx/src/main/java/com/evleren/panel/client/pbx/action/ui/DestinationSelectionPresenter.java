package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.FieldEvents;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.CoreUtilities;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.CallDestination;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.vaadin.ui.FilterableTreeTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Handles the management of the {@link DestinationSelectionPanel}'s underlying
 * view in response to PBX and user model events and manages interactions between
 * the model and the view. */
public class DestinationSelectionPresenter implements
        PropertyChangeListener, CollectionChangeListener, PermissionService.PermissionListener
{

    /** I18N key of the caption to show for phone numbers in the table. */
    private static final String I18N_KEY_PHONE_NUMBER_TYPE_CAPTION
        = "com.evleren.panel.client.pbx.destination.phone_number_label";

    /** I18N key of the caption to show for users in the table. */
    private static final String I18N_KEY_USER_TYPE_CAPTION
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_UserLabel";

    /** I18N key of the caption to show for conference rooms in the table. */
    private static final String I18N_KEY_CONF_ROOM_TYPE_CAPTION
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_ConferenceRoomLabel";

    /** I18N key of the caption to show for queues in the table. */
    private static final String I18N_KEY_QUEUE_TYPE_CAPTION
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_QueueLabel";

    /** I18N key of the prompt to show for the search field. */
    private static final String I18N_KEY_SEARCH_PROMPT
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_SearchPrompt";

    /** I18N key of the caption to show for the name column. */
    private static final String I18N_KEY_NAME_LABEL
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_NameLabel";

    /** I18N key of the caption to show for the dial string column. */
    private static final String I18N_KEY_DIAL_LABEL
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_DialLabel";

    /** I18N key of the caption to show for the type column. */
    private static final String I18N_KEY_TYPE_LABEL
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_TypeLabel";

    /** I18N key of the caption to show for extensions in the table. */
    private static final String I18N_KEY_EXT_TYPE_CAPTION
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_ExtensionLabel";

    /** I18N key of the caption to show for the destination table. */
    private static final String I18N_KEY_DESTINATION_LABEL
            = "com_evleren_panel_client_pbx_action_ui_DestinationSelectionPanel_DestinationLabel";

    /** Pattern for dial strings: 1 or more occurrences of digits, #, and * */
    private static final Pattern dialStringPattern = Pattern.compile( "[0-9*#]+" );

    /** Used to evaluate whether the current filter value matches a dial string. */
    private final Matcher dialStringMatcher = dialStringPattern.matcher( "" );

    /** The table. */
    private FilterableTreeTable view;

    /** The session's root UI. */
    private ClientRootUI rootUI;

    /** Suffix used to complete permission names e.g. cellPhone[permissionSuffix] */
    private String permissionSuffix = "OriginateTo";

    /** Temporary dial object that might be put in the table. */
    private final TemporaryDial tempDial = new TemporaryDial();

    /** Set of listeners for a change in the current destination. */
    private final Set<DestinationChangeListener> destinationChangeListeners
            = Collections.newSetFromMap( new ConcurrentHashMap<DestinationChangeListener, Boolean>() );

    /** The current user. */
    private User currentUser;

    /** The permissions module. */
    private PermissionsClientModule permissions;

    /** Map of users to presentable display name listeners. */
    private final ConcurrentMap<User, CoreUtilities.UserDisplayNameListener> userDisplayNameListeners
            = new ConcurrentHashMap<User, CoreUtilities.UserDisplayNameListener>();

    /** Set to true during the object's initialization. */
    private volatile boolean initializing = true;

    /** Collection of all destination objects in the view. */
    private final DestinationContainer container = new DestinationContainer();

    /** Initialize the table and add event listeners to the appropriate models.
     * This must be called before any other method.
     *
     * @param rootUI the session's root ui object. */
    public void init( final ClientRootUI rootUI )
    {
        this.rootUI = rootUI;
        currentUser = rootUI.getCurrentUser();
        permissions = rootUI.getModule( PermissionsClientModule.class );

        // Create components
        container.setIncludeChildrenWhenFiltering( true );
        container.setItemSorter( new DefaultItemSorter()
        {
            private static final long serialVersionUID = 6736650694060255186L;

            @Override
            public int compare( final Object o1, final Object o2 )
            {
                // Puts the single TemporaryDial ahead of everything, then users ahead of all other
                // items. Only objects of the same group reach the default type-then-name
                // comparison, so a typed dial string is always the first row.
                if ( o1 instanceof TemporaryDial )
                {
                    if ( o2 instanceof TemporaryDial )
                        return super.compare( o1, o2 );
                    return -1;
                }

                if ( o2 instanceof TemporaryDial )
                    return 1;

                if ( o1 instanceof User )
                {
                    if ( o2 instanceof User )
                        return super.compare( o1, o2 );
                    return -1;
                }

                if ( o2 instanceof User )
                    return 1;

                return super.compare( o1, o2 );
            }
        } );
        view = new FilterableTreeTable( container );
        view.setImmediate( true );
        view.setFilterPrompt( rootUI.__( I18N_KEY_SEARCH_PROMPT ) );
        view.setCaption( rootUI.__( I18N_KEY_DESTINATION_LABEL ) );
        view.setSizeFull();
        view.addStyleName( "destination-selector" );

        // Configure view
        view.setSelectable( true );
        view.setNullSelectionAllowed( false );
        view.setMultiSelect( false );
        // Changes stay locked until the queued run at the end of init unlocks them.
        view.lockChanges();

        // Add columns
        view.addContainerProperty( "name", String.class, "", rootUI.__( I18N_KEY_NAME_LABEL ), null, null );
        view.addContainerProperty( "type", String.class, "", rootUI.__( I18N_KEY_TYPE_LABEL ), null, null );

        // Add listener
        view.addValueChangeListener( valueChangeListener );
        // Sorting is done only in code, with the custom item sorter; the user cannot re-sort by
        // clicking column headers.
        view.setSortEnabled( false );

        // Listen to filtertextchanges
        view.addFilterTextChangeListener( new FieldEvents.TextChangeListener()
        {
            private static final long serialVersionUID = -7466675626556536097L;

            @Override
            public void textChange( final FieldEvents.TextChangeEvent event )
            {
                // Each change of the filter text re-runs the selection logic, so a matching row or
                // the dial row is selected as the user types.
                checkSelection( event.getText() );
            }
        } );

        // Resolve user objects and listen for modifications
        final PBXModel model = rootUI.getModule( PbxModelClientModule.class ).getPbxModel();
        final CoreServerModel coreModel = rootUI.getModule( BaseModelClientModule.class ).getCoreModel();
        PbxUtilities.listenForExtensions( model, this );
        PbxUtilities.listenForQueues( model, this );
        PbxUtilities.listenForConferenceRooms( model, this );
        coreModel.addCollectionChangeListener( "user", this );
        // The item set change events caused by these additions are suppressed until init finishes,
        // because initializing is still true.
        for ( final User user : coreModel.getUsers() )
            addUser( user );

        // Finish up
        rootUI.access( new Runnable()
        {
            @Override
            public void run()
            {
                // Default sort (type first, name 2nd)
                view.sort( new Object[] { "type", "name" }, new boolean[] { true, true } );

                // Initial selection
                checkSelection( "" );
                // Order matters here. The flag must be cleared before fireItemSetChange, or
                // DestinationContainer would swallow this one event that replaces all the events
                // suppressed while users were being added. Changes are unlocked only after that.
                initializing = false;
                container.fireItemSetChange();
                view.unlockChanges();
            }
        } );
    }

    /** Get the suffix used to complete permission names e.g. cellPhone[permissionSuffix]
     *
     * @return the suffix used to complete permission names e.g. cellPhone[permissionSuffix] */
    public String getPermissionSuffix()
    {
        return permissionSuffix;
    }

    /** Set the suffix used to complete permission names e.g. cellPhone[permissionSuffix]
     *
     * @param permissionSuffix the suffix used to complete permission names e.g. cellPhone[permissionSuffix] */
    public void setPermissionSuffix( final String permissionSuffix )
    {
        this.permissionSuffix = permissionSuffix;
    }

    /** Adds a listener for changes in the current destination selection.
     *
     * @param destinationChangeListener the listener to add. */
    public void addDestinationChangeListener( final DestinationChangeListener destinationChangeListener )
    {
        destinationChangeListeners.add( destinationChangeListener );
    }

    /** Removes a listener for changes in the current destination selection.
     *
     * @param destinationChangeListener the listener to remove. */
    public void removeDestinationChangeListener( final DestinationChangeListener destinationChangeListener )
    {
        destinationChangeListeners.remove( destinationChangeListener );
    }

    /** Returns a concrete view of the object's user-facing components.
     *
     * @return a concrete view of the object's user-facing components. */
    public FilterableTreeTable getView()
    {
        return view;
    }

    /** Must be called when the view is to be destroyed to prevent memory leaks. */
    public void destroy()
    {
        // This must only be called after init. It detaches from the models and removes every
        // current user, including that user's listeners.
        view.removeValueChangeListener( valueChangeListener );
        final PbxModelClientModule model = rootUI.getModule( PbxModelClientModule.class );
        final CoreServerModel coreModel = rootUI.getModule( BaseModelClientModule.class ).getCoreModel();
        PbxUtilities.unlistenForExtensions( model.getPbxModel(), this );
        PbxUtilities.unlistenForQueues( model.getPbxModel(), this );
        PbxUtilities.unlistenForConferenceRooms( model.getPbxModel(), this );
        coreModel.removeCollectionChangeListener( "user", this );
        for ( final User user : coreModel.getUsers() )
            removeUser( user );
    }

    /** Gets the selected call destination. May be a model object or a TemporaryDial.
     *
     * @return the selected call destination. */
    public Object getSelectedDestination()
    {
        return view.getValue();
    }

    /** Sets the focus to the table's search box and selects any text therein. */
    public void setDefaultFocus()
    {
        // Focus and text selection are applied through rootUI.access, which also handles calls
        // made off the UI thread.
        rootUI.access( new Runnable()
        {
            @Override
            public void run()
            {
                view.focus();
                view.selectAllFilterText();
            }
        } );
    }

    /** Gets the current filter value.
     *
     * @return the current filter value. */
    public String getFilterValue()
    {
        return view.getFilterText();
    }

    /** Determines whether or not the table should have a temporary dial or
     * a specific selection based on the filter text.
     *
     * @param match the filter text. */
    private void checkSelection( String match )
    {
        match = match.toLowerCase().trim();

        // Match everything when blank
        if ( match.isEmpty() )
        {
            // A blank filter drops the dial row and selects whatever comes first.
            container.removeItem( tempDial );
            view.select( container.firstItemId() );
            return;
        }

        // The shared matcher is reset for each call. A dial string is only digits, '*' and '#', so
        // a filter such as "12a" takes the name-search branch instead.
        dialStringMatcher.reset( match );
        final boolean isDialString = dialStringMatcher.matches();
        Object selection = null;
        if ( isDialString )
        {
            // Attempt to match IDs of any dial string objects
            for ( final Object obj : container.getItemIds() )
                if ( ( obj instanceof CallDestination
                       && match.equals( ( (CallDestination) obj ).getDialString()
                                    .toLowerCase() ) )
                     || (  obj instanceof PhoneNumber
                           && match.equals( ( (PhoneNumber) obj )
                                    .getNumber().toLowerCase() ) ) )
                {
                    // An exact match on an existing destination makes the temporary dial row
                    // unnecessary.
                    selection = obj;
                    container.removeItem( tempDial );
                    break;
                }

            // With no exact dial-string match, the filter text becomes the dial string of the
            // TemporaryDial, and that row is added or refreshed in the table. For example, typing
            // "5551234" with no such extension shows a dial row named "5551234". This update is
            // queued through rootUI.access before the selection below is.
            if ( selection == null )
            {
                tempDial.setDialString( match );
                selection = tempDial;
                applyToView( tempDial, false, null, match, rootUI.__( I18N_KEY_DIAL_LABEL ) );
            }
        }
        else
        {
            // Attempt to match name
            for ( final Object obj : container.getItemIds() )
            {
                final Item item = container.getItem( obj );
                // The name search is a case-insensitive substring test. It takes the first hit in
                // container order, which follows the sorter: the dial row, then users, then the
                // rest.
                if ( item != null
                        && ( (String) item.getItemProperty( "name" )
                                        .getValue() ).toLowerCase()
                                .contains( match ) )
                {
                    selection = obj;
                    break;
                }
            }
        }
        // Select first if none selected
        final Object selectionObj = selection != null
                ? selection
                : container.firstItemId();

        rootUI.access( new Runnable()
        {
            @Override
            public void run()
            {
                view.select( selectionObj );
            }
        } );
    }

    /////////////////////////////
    // CollectionChangeListener
    /////////////////////////////

    @Override
    public void collectionChange( final CollectionChangeEvent event )
    {
        final CollectionChangeEvent.Type t = event.getType();
        final Object val = event.getValue();

        if ( event.getSource() instanceof PBXModel )
        {
            // PBX-level changes (Extension, Queue, and Conference Room)
            if ( val instanceof Extension )
            {
                // Any event type other than ADD is treated as a removal.
                if ( t == CollectionChangeEvent.Type.ADD )
                    addExtension( (Extension) val );
                else
                    removeExtension( (Extension) val );
            }
            else if ( val instanceof Queue )
            {
                if ( t == CollectionChangeEvent.Type.ADD )
                    addQueue( (Queue) val );
                else
                    removeQueue( (Queue) val );
            }
            else if ( val instanceof ConferenceRoom )
            {
                if ( t == CollectionChangeEvent.Type.ADD )
                    addConferenceRoom( (ConferenceRoom) val );
                else
                    removeConferenceRoom( (ConferenceRoom) val );
            }
        }
        else if ( event.getSource() instanceof CoreServerModel )
        {
            // Core-level changes (User)
            if ( val instanceof User )
            {
                if ( t == CollectionChangeEvent.Type.ADD )
                    addUser( (User) val );
                else
                    removeUser( (User) val );
            }
        }
        else if ( event.getSource() instanceof User )
        {
            // User-level changes (Extension and Phone Numbers)
            final User user = (User) event.getSource();
            if ( val instanceof Extension )
            {
                if ( t == CollectionChangeEvent.Type.ADD )
                    addExtensionToUser( (Extension) val, user );
                else
                    removeExtensionFromUser( (Extension) val, user );
            }
            else if ( val instanceof PhoneNumberCallSegmentContainer )
            {
                final PhoneNumberCallSegmentContainer csc = (PhoneNumberCallSegmentContainer) val;
                if ( t == CollectionChangeEvent.Type.ADD )
                    addPhoneNumberToUser( csc.getPhoneNumber(), user );
                else
                    removePhoneNumberFromUser( csc.getPhoneNumber(), user );
            }
        }
    }

    /** Adds a user object to the view.
     *
     * @param user the object to add. */
    private void addUser( final User user )
    {
        // A user who is not full is passed as a removal, so only full users get a row. The "full"
        // listener re-evaluates this when the flag flips. Extension and phone-number listeners are
        // attached only while the user is full.
        applyToView( user, !user.isFull(), null, user.getDisplayedName(), rootUI.__( I18N_KEY_USER_TYPE_CAPTION ) );
        user.addPropertyChangeListener( "full", this );
        permissions.addPermissionListener( currentUser, "cellPhone" + permissionSuffix, this, user );
        if ( user.isFull() )
        {
            PbxUtilities.listenForExtensions( user, this );
            PbxUtilities.listenForPhoneNumbers( user, this );
        }
        userDisplayNameListeners.put( user, new CoreUtilities.UserDisplayNameListener( user, this ) );
    }

    /** Updates a user in the view.
     *
     * @param user the object to update.
     * @param fullUpdated true iff the {@link User#isFull()} method may have changed results. */
    private void updateUser( final User user, final boolean fullUpdated )
    {
        applyToView( user, !user.isFull(), null, user.getDisplayedName(), rootUI.__( I18N_KEY_USER_TYPE_CAPTION ) );
        if ( fullUpdated )
        {
            if ( user.isFull() )
            {
                PbxUtilities.listenForExtensions( user, this );
                PbxUtilities.listenForPhoneNumbers( user, this );
            }
            else
            {
                PbxUtilities.unlistenForExtensions( user, this );
                PbxUtilities.unlistenForPhoneNumbers( user, this );
            }
        }
    }

    /** Removes a user from the view.
     *
     * @param user the object to remove. */
    private void removeUser( final User user )
    {
        // The user must have gone through addUser first. If not, remove returns null and the
        // shutdown call throws.
        userDisplayNameListeners.remove( user ).shutdown();
        permissions.removePermissionListener( currentUser, "cellPhone" + permissionSuffix, this, user );
        user.removePropertyChangeListener( "full", this );
        PbxUtilities.unlistenForExtensions( user, this );
        PbxUtilities.unlistenForPhoneNumbers( user, this );
        removeItemFromView( user );
    }

    /** Adds an extension to the view.
     *
     * @param ext the object to add. */
    private void addExtension( final Extension ext )
    {
        // The label is the name followed by the number, e.g. "Front Desk" and 100 give "Front Desk
        // <100>".
        final String displayName = ext.getDisplayName() + " <" + ext.getExtensionNumber() + ">";
        final String type = rootUI.__( I18N_KEY_EXT_TYPE_CAPTION );
        updateItemInView( ext, null, "extension", displayName, type );
        ext.addPropertyChangeListener( "displayName", this );
        ext.addPropertyChangeListener( "extensionNumber", this );
        permissions.addPermissionListener( currentUser, "extension" + permissionSuffix, this, ext );
    }

    /** Updates an extension in the view.
     *
     * @param ext the object to update. */
    private void updateExtension( final Extension ext )
    {
        final String displayName = ext.getDisplayName() + " <" + ext.getExtensionNumber() + ">";
        final String type = rootUI.__( I18N_KEY_EXT_TYPE_CAPTION );
        updateItemInView( ext, null, "extension", displayName, type );
    }

    /** Removes an extension from the view.
     *
     * @param ext the object to remove. */
    private void removeExtension( final Extension ext )
    {
        ext.removePropertyChangeListener( "displayName", this );
        ext.removePropertyChangeListener( "extensionNumber", this );
        permissions.removePermissionListener( currentUser, "extension" + permissionSuffix, this, ext );
        removeItemFromView( ext );
    }

    /** Adds a queue to the view.
     *
     * @param queue the object to add. */
    private void addQueue( final Queue queue )
    {
        updateQueue( queue );
        queue.addPropertyChangeListener( "displayName", this );
        queue.addPropertyChangeListener( "enabled", this );
        queue.addPropertyChangeListener( "dialString", this );
        permissions.addPermissionListener( currentUser, "queue" + permissionSuffix, this, queue );
    }

    /** Updates an queue in the view.
     *
     * @param queue the object to update. */
    private void updateQueue( final Queue queue )
    {
        final String displayName = queue.getDisplayName() + " <"
                                        + queue.getDialString() + ">";
        final String type = rootUI.__( I18N_KEY_QUEUE_TYPE_CAPTION );
        updateItemInView( queue, null, "queue", displayName, type );
    }

    /** Removes a queue from the view.
     *
     * @param queue the object to remove. */
    private void removeQueue( final Queue queue )
    {
        queue.removePropertyChangeListener( "displayName", this );
        queue.removePropertyChangeListener( "enabled", this );
        queue.removePropertyChangeListener( "dialString", this );
        permissions.removePermissionListener( currentUser, "queue" + permissionSuffix, this, queue );
        removeItemFromView( queue );
    }

    /** Adds a conference room to the view.
     *
     * @param room the object to add. */
    private void addConferenceRoom( final ConferenceRoom room )
    {
        updateConferenceRoom( room );
        room.addPropertyChangeListener( "displayName", this );
        room.addPropertyChangeListener( "dialString", this );
        permissions.addPermissionListener( currentUser, "confRoom" + permissionSuffix, this, room );
    }

    /** Updates a conference room in the view.
     *
     * @param room the object to update. */
    private void updateConferenceRoom( final ConferenceRoom room )
    {
        // A conference room without a dial string shows only its name, e.g. "Room A" rather than
        // "Room A <200>".
        final String displayName = room.getDisplayName()
                                        + ( room.getDialString() != null
                                            ? " <" + room.getDialString() + ">"
                                            : "" );
        final String type = rootUI.__( I18N_KEY_CONF_ROOM_TYPE_CAPTION );
        updateItemInView( room, null, "confRoom", displayName, type );
    }

    /** Removes a conference room from the view.
     *
     * @param room the object to remove. */
    private void removeConferenceRoom( final ConferenceRoom room )
    {
        room.removePropertyChangeListener( "displayName", this );
        room.removePropertyChangeListener( "dialString", this );
        permissions.removePermissionListener( currentUser, "confRoom" + permissionSuffix, this, room );
        removeItemFromView( room );
    }

    /** Adds an extension to a user in the view.
     *
     * @param ext the object to add.
     * @param user the user associated with the extension. */
    private void addExtensionToUser( final Extension ext, final User user )
    {
        setParentInView( ext, user );
    }

    /** Removes an extension to a user in the view.
     *
     * @param ext the object to remove.
     * @param user the user associated with the extension. */
    private void removeExtensionFromUser( final Extension ext, final User user )
    {
        // The extension is moved back to the root of the tree, not removed from the table.
        setParentInView( ext, null );
    }

    /** Adds a phone number to a user in the view.
     *
     * @param phoneNumber the {@link User}'s {@link PhoneNumber}.
     * @param user the user associated with the phone number. */
    private void addPhoneNumberToUser( final PhoneNumber phoneNumber, final User user )
    {
        // A phone number hangs under its user and is hidden when the cellPhone permission does not
        // hold for that user.
        applyToView( phoneNumber,
                     !permissions.can( "cellPhone" + permissionSuffix, user ),
                     user,
                     phoneNumber.getNumber(),
                     rootUI.__( I18N_KEY_PHONE_NUMBER_TYPE_CAPTION ) );
    }

    /** Removes a phone number from a user in the view.
     *
     * @param phoneNumber the {@link User}'s {@link PhoneNumber}.
     * @param user the user associated with the phone number. */
    private void removePhoneNumberFromUser( final PhoneNumber phoneNumber, final User user )
    {
        removeItemFromView( phoneNumber );
    }

    /** Adjusts the view for the addition, update, or removal of an item. This
     * should be called when the underlying model changes.
     *
     * @param object the model object being updated.
     * @param parent the view item under which this item should exist. If null,
     *               then this item should appear on the root of the tree.
     * @param permissionName the name for the permission entry associated with the object.
     * @param displayName the display name for the object.
     * @param type the type label for this object. */
    private void updateItemInView( final LivePermissionTarget object,
                                   final Object parent,
                                   final String permissionName,
                                   final String displayName,
                                   final String type )
    {
        // The item is hidden, not just disabled, when the current user lacks the permission built
        // from the name plus suffix. For example, "extension" with the default suffix checks
        // "extensionOriginateTo".
        applyToView( object,
                     !permissions.can( currentUser, permissionName + permissionSuffix, object ),
                     parent,
                     displayName,
                     type );
    }

    /** Removes an item from the view. This should be called when the underlying
     * model changes.
     *
     * @param object the model object being removed. */
    private void removeItemFromView( final Object object )
    {
        applyToView( object, true, null, null, null );
    }

    /** Adjusts the view for the addition, update, or removal of an item. This
     * should be called when the underlying model changes.
     *
     * @param object the model object being updated.
     * @param remove true if the object should be removed.
     * @param parent the view item under which this item should exist. If null,
     *               then this item should appear on the root of the tree.
     * @param displayName the display name for the object.
     * @param type the type label for this object. */
    private void applyToView( final Object object,
                              final boolean remove,
                              final Object parent,
                              final String displayName,
                              final String type )
    {
        rootUI.access( new Runnable()
        {
            @Override
            public void run()
            {
                if ( remove )
                {
                    // After a removal, a parent left with no children loses its expand control.
                    // The filter is then re-applied so that the selection never points at the
                    // removed row.
                    final Object oldParent = container.getParent( object );
                    container.removeItem( object );
                    if ( !container.hasChildren( oldParent ) )
                        container.setChildrenAllowed( oldParent, false );

                    // Check filter
                    checkSelection( view.getFilterText() );
                }
                else
                {
                    // The lookup goes through the allItems map kept by DestinationContainer.
                    // Parent and children-allowed are set only when the item is first created, so
                    // for an item already in the container the parent argument is ignored and only
                    // its name and type change.
                    Item item = container.allItems.get( object );
                    if ( item == null )
                    {
                        item = container.addItem( object );
                        if ( parent != null )
                        {
                            container.setChildrenAllowed( parent, true );
                            view.setCollapsed( parent, false );
                            container.setParent( object, parent );
                        }
                        container.setChildrenAllowed( object, false );
                    }

                    item.getItemProperty( "name" ).setValue( displayName );
                    item.getItemProperty( "type" ).setValue( type );

                    // Sort
                    view.sort( new Object[] { "type", "name" }, new boolean[] { true, true } );
                }
            }
        } );
    }

    /** Just sets the parent and children allowed to the objects in the view.
     *
     * @param object the object that needs its parent set.
     * @param parent the object's parent. */
    private void setParentInView( final Object object, final Object parent )
    {
        rootUI.access( new Runnable()
        {
            @Override
            public void run()
            {
                // The parent is expanded so that the child it receives is visible right away.
                if ( parent != null )
                {
                    container.setChildrenAllowed( parent, true );
                    view.setCollapsed( parent, false );
                }

                container.setParent( object, parent );
                if ( !container.hasChildren( parent ) )
                    container.setChildrenAllowed( parent, false );
            }
        } );
    }

    /////////////////////////////
    // PropertyChangeListener
    /////////////////////////////
    @Override
    public void propertyChange( final PropertyChangeEvent evt )
    {
        final Object source = evt.getSource();
        // Only a change of the "full" property can change which child listeners a user needs. All
        // other user property changes just refresh the row.
        if ( source instanceof User )
            updateUser( (User) source, evt.getPropertyName().equals( "full" ) );
        else if ( source instanceof Extension )
            updateExtension( (Extension) source );
        else if ( source instanceof Queue )
            updateQueue( (Queue) source );
        else if ( source instanceof ConferenceRoom )
            updateConferenceRoom( (ConferenceRoom) source );
    }

    //////////////////////////////
    // PermissionListener
    //////////////////////////////

    @Override
    public void permissionModified( final User user,
                                    final String key,
                                    final boolean allowed,
                                    final LivePermissionTarget target )
    {
        if ( target instanceof User )
        {
            // For a user target, only the cellPhone permission is acted on. Each of that user's
            // phone numbers is shown or hidden under the user according to the new value.
            if ( key.equals( "cellPhone" + permissionSuffix ) )
                for ( final PhoneNumberCallSegmentContainer phoneNumber : PbxUtilities.getUserPhoneNumbers( (User) target ) )
                    applyToView( phoneNumber.getPhoneNumber(),
                                 !allowed,
                                 target,
                                 phoneNumber.getPhoneNumber().getNumber(),
                                 rootUI.__( I18N_KEY_PHONE_NUMBER_TYPE_CAPTION ) );
        }
        else if ( target instanceof Extension )
        {
            final Extension ext = (Extension) target;
            // Use the first user of the extension as parent, if any
            User parent = null;
            for ( final User u : ext.getUsers() )
            {
                parent = u;
                break;
            }
            // When a permission change re-shows an extension that had been removed, the row is
            // re-created under the first of its users, if there is one. Otherwise it goes at the
            // root. For an existing row the parent is ignored.
            final String displayName = ext.getDisplayName() + " <" + ext.getExtensionNumber() + ">";
            updateItemInView( ext,
                              parent,
                              "extension",
                              displayName,
                              rootUI.__( I18N_KEY_EXT_TYPE_CAPTION ) );
        }
        else if ( target instanceof Queue )
            updateQueue( (Queue) target );
        else if ( target instanceof ConferenceRoom )
            updateConferenceRoom( (ConferenceRoom) target );
    }

    //////////////////////////////
    // Helper classes
    //////////////////////////////

    public interface DestinationChangeListener
    {
        /** Called when the underlying destination is updated. */
        void destinationChanged();
    }

    /** Container for view items mapped to objects. Suppresses item set change
     * events during initialization. */
    private class DestinationContainer extends HierarchicalContainer
    {
        private static final long serialVersionUID = 7250636210043166042L;

        /** Map of all objects mapped to items. */
        private final Map<Object, Item> allItems = new HashMap<Object, Item>();

        /** Unfiltered parent of each child item. */
        private final Map<Object, Object> parents = new HashMap<Object, Object>();

        /** Whether the children of an item that passes the filters pass too. */
        private boolean includeChildrenWhenFiltering;

        public void setIncludeChildrenWhenFiltering( final boolean includeChildrenWhenFiltering )
        {
            this.includeChildrenWhenFiltering = includeChildrenWhenFiltering;
        }

        @Override
        public boolean setParent( final Object itemId, final Object newParentId )
        {
            if ( !super.setParent( itemId, newParentId ) )
                return false;
            if ( newParentId == null )
                parents.remove( itemId );
            else
                parents.put( itemId, newParentId );
            return true;
        }

        @Override
        protected boolean passesFilters( final Object itemId )
        {
            if ( super.passesFilters( itemId ) )
                return true;
            if ( includeChildrenWhenFiltering )
                for ( Object parent = parents.get( itemId ); parent != null; parent = parents.get( parent ) )
                    if ( super.passesFilters( parent ) )
                        return true;
            return false;
        }

        /**
         * While initializing, item set change events are dropped. init fires a single one once the
         * flag is cleared.
         */
        @Override
        protected void fireItemSetChange()
        {
            // Special case for initialization: don't fire.
            // A call to fireItemSetChange() must be made
            // after initialization.
            if ( initializing )
                return;

            super.fireItemSetChange();
        }

        @Override
        public Item addItem( final Object itemId )
        {
            final Item result = super.addItem( itemId );
            allItems.put( itemId, result );
            return result;
        }

        @Override
        public boolean removeItem( final Object itemId )
        {
            if ( super.removeItem( itemId ) )
            {
                // The map is only updated when the container actually removed the item, so the two
                // stay in step.
                allItems.remove( itemId );
                parents.remove( itemId );
                return true;
            }
            return false;
        }
    }

    /** Listens for table selection changes. */
    private final Property.ValueChangeListener valueChangeListener = new Property.ValueChangeListener()
    {
        private static final long serialVersionUID = 8658884387589571007L;

        @Override
        public void valueChange( final com.vaadin.data.Property.ValueChangeEvent event )
        {
            // Alert others that they probably need to update
            for ( final DestinationChangeListener listener : destinationChangeListeners )
                listener.destinationChanged();
        }
    };

    /** Represents a temporary phone number. */
    public static class TemporaryDial
    {
        /** The dial string. */
        private String dialString;

        /** Gets the dial string.
         *
         * @return the dial string. */
        public String getDialString()
        {
            return dialString;
        }

        /** Sets the dial string.
         *
         * @param dialString the dial string. */
        public void setDialString( final String dialString )
        {
            this.dialString = dialString;
        }
    }
}
