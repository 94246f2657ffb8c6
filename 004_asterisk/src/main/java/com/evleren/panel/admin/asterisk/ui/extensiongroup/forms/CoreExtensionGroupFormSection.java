/*
 * Adds the core settings section to the extension group editor: a heading, a required name field
 * and a "public" checkbox, both bound to the inherited fieldGroup. The name field checks that no
 * other group already uses the name, and it shows and accepts the name through a converter that
 * uses the same translation key scheme as the list. After a commit, postCommit sends a create
 * request if the group's id is not yet indexed in the session's model, and an edit request
 * otherwise. Both requests go to the active core server, and their callbacks report results
 * through rootUI.access. startup builds and binds the fields, and shutdown unbinds them.
 */
package com.evleren.panel.admin.asterisk.ui.extensiongroup.forms;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.extensiongroup.service.AsteriskExtensionGroupFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupCreateRequest;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskExtensionGroupEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Locale;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreExtensionGroupFormSection 
    extends AsteriskExtensionGroupFormSection
    implements FieldGroup.CommitHandler
{
  private static final long serialVersionUID = 6555325703308225050L;
  private static final Logger logger = LoggerFactory.getLogger( CoreExtensionGroupFormSection.class );
  
  
  private static final String I18N_KEY_TITLE = 
      "com_evleren_panel_admin_asterisk_ExtensionGroupPropertiesComposite_CoreSettingsLabel";
  
  private static final String I18N_KEY_DISPLAY_NAME_TAKEN =
      "com_evleren_panel_admin_asterisk_ExtensionGroupPropertiesComposite_UserGroupNameTakenMessage";
  private static final String I18N_KEY_DISPLAY_NAME_REQUIRED_ERROR =
      "com_evleren_panel_admin_asterisk_ExtensionGroupPropertiesComposite_NameRequiredMessage";
  private static final String I18N_KEY_DISPLAY_NAME_DESC =
      "com_evleren_panel_admin_asterisk_ExtensionGroupPropertiesComposite_NameDescriptionLabel";
  private static final String I18N_KEY_DISPLAY_NAME_CAPTION =
      "com_evleren_panel_admin_asterisk_ExtensionGroupPropertiesComposite_NameLabel";
  
  private static final String I18N_KEY_PUBLIC_CAPTION = "com.evleren.panel.admin.pbx.extension_group.public.caption";
  private static final String I18N_KEY_PUBLIC_DESCRIPTION = "com.evleren.panel.admin.pbx.extension_group.public.desc";
  
  
  private TextField displayNameField;
  private CheckBox publicField;
  
  
  /**
   * The inner class reads the outer rootUI, session and extGroup, so it must be created after
   * these are set. startup creates it after super.startup has run.
   */
  private class ExtensionGroupNameFieldValidator extends AbstractValidator<String>
  {
    private static final long serialVersionUID = -3634487796962443440L;
    
    
    public ExtensionGroupNameFieldValidator()
    {
      super( rootUI.__( I18N_KEY_DISPLAY_NAME_TAKEN ) );
    }
    
    
    @Override
    public boolean isValidValue( String value )
    {
      // The name is looked up in the model's "displayName" index. It is rejected only when the
      // index returns a group that does not equal the edited group, so saving a group under its
      // own name passes.
      final AsteriskExtensionGroupConfiguration check = 
          session.getConfigurationModel().getExtensionGroups().get( "displayName", value );
      
      if( check != null && !check.equals( extGroup ) )
        return false;
      
      return true;
    }

    
    @Override
    public Class<String> getType()
    {
      return String.class;
    }
  }
  
  
  private class ExtensionGroupDisplayNameConverter implements Converter<String, String>
  {
    private static final long serialVersionUID = -8084725438105341436L;
    
    
    /**
     * The shown translation of the stored name passes back as that name; other names pass to the
     * model unchanged.
     */
    @Override
    public String convertToModel( String value, Class<? extends String> targetType, Locale locale )
        throws ConversionException
    {
      // The stored name is first put through convertToPresentation. If the field still shows that
      // result, the stored name goes back to the model. For example, if "Sales Team" is shown as a
      // translated "Vertrieb" and the field still reads "Vertrieb", the model gets "Sales Team";
      // any other text is stored as typed. This reads extGroup, so the edited group must be set.
      return convertToPresentation( extGroup.getDisplayName(), targetType, locale ).equals( value ) ? extGroup.getDisplayName() : value;
    }

    
    /**
     * Translates group name to user viewable display.
     */
    @Override
    public String convertToPresentation( String value, Class<? extends String> targetType, Locale locale )
        throws ConversionException
    {
      // A null value would fail at replace. newObject sets an empty name so that a new group never
      // reaches this point with null.
      return rootUI.__( 
      	new StringBuilder( "com.evleren.panel.admin.asterisk.extension.group.displayName." )
        .append( value.replace( " ", "_" ) ).toString(), 
        value );
    }


    @Override
    public Class<String> getModelType()
    {
      return String.class;
    }


    @Override
    public Class<String> getPresentationType()
    {
      return String.class;
    }
    
  }
  
  
  @Override
  public void startup( ComponentContext context )
  {
    // The superclass startup runs first, and only after it are rootUI, fieldGroup, components and
    // extGroup used below.
    super.startup( context );
    
    final Label title = new Label( rootUI.__( I18N_KEY_TITLE ) );
    title.addStyleName( "h2" );
    components.add( title );
    
    displayNameField = new TextField();
    displayNameField.setCaption( rootUI.__( I18N_KEY_DISPLAY_NAME_CAPTION ) );
    displayNameField.setDescription( rootUI.__( I18N_KEY_DISPLAY_NAME_DESC ) );
    displayNameField.setRequired( true );
    displayNameField.setRequiredError( rootUI.__( I18N_KEY_DISPLAY_NAME_REQUIRED_ERROR ) );
    displayNameField.setWidth( "12em" );
    displayNameField.addValidator( new ExtensionGroupNameFieldValidator() );
    // The converter is set before the field is bound, so the bound displayName property is shown
    // and written through it.
    displayNameField.setConverter( new ExtensionGroupDisplayNameConverter() );
    fieldGroup.bind( displayNameField, "displayName" );
    // The all-extensions group's name is locked in the same way the list blocks its deletion. The
    // check compares ids, so it applies to copies as well.
    displayNameField.setReadOnly( extGroup.getId().equals( AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId ) );
    components.add( displayNameField );
    
    publicField = new CheckBox();
    publicField.setCaption( rootUI.__( I18N_KEY_PUBLIC_CAPTION ) );
    publicField.setDescription( rootUI.__( I18N_KEY_PUBLIC_DESCRIPTION ) );
    // Immediate mode sends each click to the server at once. The listener below then writes the
    // value straight into extGroup before any commit, on top of the fieldGroup binding to
    // "publicGroup".
    publicField.setImmediate( true );
    publicField.addValueChangeListener( new Property.ValueChangeListener()
    {
      private static final long serialVersionUID = 717592716615029899L;

      @Override
      public void valueChange( Property.ValueChangeEvent event )
      {
        extGroup.setPublicGroup( publicField.getValue() );
      }
    });
    fieldGroup.bind( publicField, "publicGroup" );
    components.add( publicField );
  }
  
  
  @Override
  public void shutdown( ComponentContext context )
  {
    super.shutdown( context );
    
    // The superclass shutdown runs first, then both fields are unbound from the shared fieldGroup,
    // matching the two bind calls in startup.
    fieldGroup.unbind( displayNameField );
    fieldGroup.unbind( publicField );
  }
  
  
  @Override
  public int getSortOrder()
  {
    // Zero is the value this section reports as its position among the editor's form sections.
    return 0;
  }
  
  
  @Override
  public void preCommit( FieldGroup.CommitEvent commitEvent ) throws FieldGroup.CommitException
  {
    //nothing to do
  }

  
  @Override
  public void postCommit( FieldGroup.CommitEvent commitEvent ) throws FieldGroup.CommitException
  {
    // A group whose id is missing from the "id" index, such as one made by newObject, is created;
    // an existing group is edited. The check runs after the commit, so it sees the values already
    // written into extGroup.
    if( !session.getConfigurationModel().getExtensionGroups().containsIndex( "id", extGroup.getId() ) )
      createUserGroup();
    else
      saveUserGroup(); 
  }


  private void saveUserGroup()
  {
    final AsteriskExtensionGroupEditRequest request = 
        new AsteriskExtensionGroupEditRequest( extGroup );
    
    // This uses the same address as the list's delete action, built from the active core server's
    // id. A reply message is shown as a warning, and an exception is logged and opened in an error
    // dialog.
    rootUI.getModule( CommunicationModule.class ).send( 
        new StringBuilder( "com.evleren.panel.server.core.asterisk.config.request-" ).append( rootUI.getActiveCoreServer().getId() ).toString(), 
        request, 
        new RequestClient.Callback()
        {
          @Override
          public void onSuccess( final Reply reply )
          {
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
                logger.error( "Exception saving asterisk extension group: ", exception );
                rootUI.openErrorDialog( "There was a problem saving the extension group: " + exception.getMessage(), exception );
              }
            } );
          }
        } );
  }

  
  private void createUserGroup()
  {
    final AsteriskExtensionGroupCreateRequest request = 
        new AsteriskExtensionGroupCreateRequest( extGroup );
    
    // The send, the address and the callback handling are the same as for the edit request; only
    // the request type and the error text differ.
    rootUI.getModule( CommunicationModule.class ).send( 
        new StringBuilder( "com.evleren.panel.server.core.asterisk.config.request-" ).append( rootUI.getActiveCoreServer().getId() ).toString(), 
        request, 
        new RequestClient.Callback()
        {
          @Override
          public void onSuccess( final Reply reply )
          {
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
                logger.error( "Exception creating asterisk extension group: ", exception );
                rootUI.openErrorDialog( "There was a problem creating the extension group: " + exception.getMessage(), exception );
              }
            } );
          }
        } );
  }
}
