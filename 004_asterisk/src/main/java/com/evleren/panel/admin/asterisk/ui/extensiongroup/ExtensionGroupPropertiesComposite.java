/*
 * Edits one extension group, or a new one when the constructor gets null. The constructor connects
 * the editor to the Asterisk session's configuration model and gives it an empty list container, a
 * translated name column, the parameter name "extGroup" and a component factory name. newObject
 * supplies a blank group with an empty display name, and copy builds a detached group that carries
 * the same id, name, flags and members.
 */
package com.evleren.panel.admin.asterisk.ui.extensiongroup;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;

/**
 * Primary editor class composite container for the extension group editor set.
 */
public class ExtensionGroupPropertiesComposite extends AdministrationEditComposite<AsteriskExtensionGroupConfiguration>
{
  private static final long serialVersionUID = 2054508029970004849L;


  public ExtensionGroupPropertiesComposite( AdministrationRootUI rootUI, AsteriskExtensionGroupConfiguration extensionGroup )
  {
    super( rootUI );
    
    // The session is found by its class name as a string and cast without a check, so a session of
    // another type under that name would throw ClassCastException here.
    final AsteriskAdministrationSession session = 
        (AsteriskAdministrationSession)rootUI.getSessionManager().getSession( "com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession" );
    
    setShowList( true );
    // This is null when the editor is opened from the list's add action.
    setObject( extensionGroup );
    // Unlike the list composite's container, this one starts empty and is not filled here.
    setListContainer( new BeanItemContainer<AsteriskExtensionGroupConfiguration>( AsteriskExtensionGroupConfiguration.class ) );
    setParentAndCollection( 
        session.getConfigurationModel(), 
        "extensionGroup",
        session.getConfigurationModel().getExtensionGroups() );
    
    setListHeaderColumnName( "displayName", new Table.ColumnGenerator() {
        
        private static final long serialVersionUID = -8442485005075791673L;

        @Override
        public Object generateCell( Table source, Object itemId, Object columnId )
        {
          AsteriskExtensionGroupConfiguration group = (AsteriskExtensionGroupConfiguration)itemId;
          return rootUI.__( 
          	new StringBuilder( "com.evleren.panel.admin.asterisk.extension.group.displayName." )
            .append( group.getDisplayName().replace( " ", "_" ) ).toString(), 
            group.getDisplayName() );
        }
      } );
    
    setPrimaryObjectParameterName( "extGroup" );
    setComponentFactoryName( "com.evleren.panel.admin.factory.AsteriskExtensionGroupFormSection" );
  }
  
  
  @Override
  protected AsteriskExtensionGroupConfiguration newObject()
  {
    final AsteriskExtensionGroupConfiguration result = new AsteriskExtensionGroupConfiguration();
    
    // An empty string keeps later code that calls replace on the name, such as the form's
    // converter, from being handed null.
    result.setDisplayName( "" );
    
    return result;
  }
  
  
  @Override
  public AsteriskExtensionGroupConfiguration copy( AsteriskExtensionGroupConfiguration modelObject )
  {
    // The copy keeps the original id and display name, so id-based lookups such as the form
    // section's containsIndex check treat it as the same group.
    AsteriskExtensionGroupConfiguration newModelObject = 
        new AsteriskExtensionGroupConfiguration( 
            modelObject.getId(), 
            modelObject.getDisplayName() );
    
    newModelObject.setLocked( modelObject.isLocked() );
    newModelObject.setPublicGroup( modelObject.isPublicGroup() );
    
    // Only the group object is new. The extension and user objects are passed by reference into
    // the copy's add methods.
    for( AsteriskExtensionConfiguration extension : modelObject.getExtensions() )
      newModelObject.addExtension( extension );
    
    for( UserConfiguration user : modelObject.getUsers() )
      newModelObject.addUser( user );
    
    for( UserConfiguration user : modelObject.getViewers() )
      newModelObject.addViewer( user );
    
    for( UserConfiguration user : modelObject.getEditors() )
      newModelObject.addEditor( user );
    
    return newModelObject;
  }
}
