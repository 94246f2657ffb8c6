/*
 * Lists the extension groups from the Asterisk session's configuration model in a table with one
 * filterable name column. Each name is shown through a translation key built from the name itself.
 * Add and edit open an ExtensionGroupPropertiesComposite in the main composite, with null for add
 * and the chosen group for edit. Delete sends one delete request per selected group to the active
 * core server and skips the group whose id is allExtensionGroupConfigId. Replies and failures come
 * back on callbacks, which touch the page only inside rootUI.access, so the UI changes happen
 * under the session lock that Vaadin's UI.access takes.
 */
package com.evleren.panel.admin.asterisk.ui.extensiongroup;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionGroupListComposite extends ModelCollectionTable<AsteriskExtensionGroupConfiguration>
{
  private static final String I18N_KEY_ALL_EXTENSION_GROUP_DELETE_ERROR =
      "com.evleren.panel.admin.asterisk.extension_groups.all_extension_group.delete_error";
  private static final String NAME_LABEL = 
      "com_evleren_panel_admin_asterisk_ExtensionGroupListComposite_NameLabel";
  
  
  private static final long serialVersionUID = 1L;
  private static final Logger logger = 
      LoggerFactory.getLogger(ExtensionGroupListComposite.class);
  
  
  private final AdministrationRootUI rootUI;
  
  
  public ExtensionGroupListComposite( AsteriskAdministrationSession session )
  {
    // The container is filled from the current values of the extension group map, and the same map
    // goes in again as the model collection. The map and the container are handed to the
    // superclass as separate arguments.
    super( session.getRootUI(), 
           session.getRootUI().getMainComposite(), 
           new BeanItemContainer<>( AsteriskExtensionGroupConfiguration.class, session.getConfigurationModel().getExtensionGroups().values() ), 
           session.getConfigurationModel(), 
           "extensionGroup", 
           session.getConfigurationModel().getExtensionGroups(), 
           null );
    
    logger.debug( "List session: {}", session );
    
    // The field is kept so that the formatter, the add and edit handlers, and the delete callbacks
    // can reach translations, the main composite and the communication module.
    this.rootUI = session.getRootUI();
  }
  
  
  @Override
  protected ModelCollectionTableProperty[] generateVisibleProperies()
  {
    final AdministrationRootUI rootUI = (AdministrationRootUI)application;
    
    // This is the only visible column. It is sortable and filterable as a string through the
    // "displayName" bean property, and it is captioned with the translated NAME_LABEL key.
    return new ModelCollectionTableProperty[] {
      new ModelCollectionTableProperty( "displayName", rootUI.__( NAME_LABEL ), true, ModelCollectionTableProperty.FilterType.STRING )
    };
  }

  
  @Override
  protected Map<String, ITablePropertyFormatter> getPropertyFromatters()
  {
    return new HashMap<String, ITablePropertyFormatter>()
    {
      private static final long serialVersionUID = 2969914907588403006L;
      
      
      { 
        // The key is registered under the same "displayName" property id as the visible column, so
        // the name cells go through this formatter.
        put( "displayName", new ITablePropertyFormatter() {
          
          @Override
          public String format( Object obj )
          {
          	// The cell value must be a non-null String, because the cast and the later replace
          	// call depend on it. For example, "Sales Team" gives the key
          	// "com.evleren.panel.admin.asterisk.extension.group.displayName.Sales_Team". The raw
          	// name is passed as the second argument to the translation call.
          	String name = (String)obj;
          	
            return rootUI.__( 
            	new StringBuilder( "com.evleren.panel.admin.asterisk.extension.group.displayName." )
              .append( name.replace( " ", "_" ) ).toString(),
              name );
          }
        } );
      }
    };
  }

  
  @Override
  protected boolean allowAdd()
  {
    return true;
  }

  
  @Override
  protected boolean allowEdit()
  {
    return true;
  }

  
  @Override
  protected boolean allowDelete()
  {
    return true;
  }

  
  @Override
  protected void performAdd()
  {
    // Null tells the properties composite to start a new group, and that composite then builds the
    // new group through its newObject method.
    rootUI.getMainComposite().openContentComposite( new ExtensionGroupPropertiesComposite( rootUI, null ) );
  }

  
  @Override
  protected void performEdit( AsteriskExtensionGroupConfiguration extensionGroup )
  {
    rootUI.getMainComposite().openContentComposite( new ExtensionGroupPropertiesComposite( rootUI, extensionGroup ) );
  }

  
  @Override
  protected void performDelete( Set<AsteriskExtensionGroupConfiguration> selectedObjects )
  {
    for( final AsteriskExtensionGroupConfiguration group : selectedObjects )
    {
      // The all-extensions group is checked by id on every pass, so a selection that mixes it with
      // other groups still deletes the others. Each protected group shows its own tray notice,
      // which stays up for 10000 ms, or ten seconds, at the top centre.
      if( group.getId().equals( AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId ) )
      {
        final Notification not = new Notification(
          "",
          rootUI.__( I18N_KEY_ALL_EXTENSION_GROUP_DELETE_ERROR ),
          Notification.Type.TRAY_NOTIFICATION );
        
        not.setPosition( Position.TOP_CENTER );
        not.setDelayMsec( 10000 );
        not.show( rootUI.getPage() );

        continue;
      }
      
      final AsteriskExtensionGroupDeleteRequest request = 
          new AsteriskExtensionGroupDeleteRequest( 
              group );
      
      // Each group is sent in its own request, and one failure does not stop the loop. The address
      // ends with the active core server's id, so an id of "core1" gives
      // "com.evleren.panel.server.core.asterisk.config.request-core1".
      rootUI.getModule( CommunicationModule.class ).send( 
          new StringBuilder( "com.evleren.panel.server.core.asterisk.config.request-" ).append( rootUI.getActiveCoreServer().getId() ).toString(), 
          request, 
          new RequestClient.Callback()
          {
            @Override
            public void onSuccess( final Reply reply )
            {
              // A reply with no message counts as quiet success and shows nothing. A message is
              // shown as a warning, which is handed to rootUI.access because the callback runs
              // outside the request that started it.
              if( reply.getMessage() != null )
              {
                rootUI.access( new Runnable()
                {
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
              rootUI.access(  new Runnable()
              {
                @Override
                public void run()
                {
                  logger.error( "Exception deleting asterisk extension group: ", exception );
                  // The server exception's text is appended to a fixed English sentence, and the
                  // full exception goes to both the log and the dialog.
                  rootUI.openErrorDialog( "There was a problem deleting the extension group: " + exception.getMessage(), exception );
                }
              } );
            }
          } );
    }
  }
}
