/*
 * Lets the signed-in user change their password through three password fields and a save button.
 * The current-password field is checked locally against rootUI.getCurrentUser().getPassword() via
 * Utilities.passwordMatches, and the repeat field must equal the new-password field. Clicking save
 * validates the form and only then calls commit. Commit sends a UserChangePasswordRequest with the
 * new password through the CommunicationModule and disables the layout until a callback arrives.
 * Both callbacks do their UI work inside rootUI.access. A reply closes the dialog, warning first
 * when permission was denied, while an exception shows an error dialog and re-enables the form so
 * the user can retry.
 */
package com.evleren.panel.client.core.user.menu.ui;

import com.vaadin.data.Validator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.core.request.UserChangePasswordRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordDialog extends Window
{
  private static final long      serialVersionUID                              = 2500672773661228449L;

  private static final Logger    logger                                        = LoggerFactory.getLogger( ChangePasswordDialog.class );

  /* I18N */
  private static final String    I18N_KEY_SAVE_LABEL                           = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.SaveLabel";
  private static final String    I18N_KEY_PASSWORD_AGAIN_REQUIRED_ERROR        = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.PasswordAgainRequiredError";
  private static final String    I18N_KEY_PASSWORD_AGAIN_INVALID_ERROR         = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.PasswordAgainInvalidError";
  private static final String    I18N_KEY_PASSWORD_AGAIN_DESCRIPTION           = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.PasswordAgainDescription";
  private static final String    I18N_KEY_PASSWORD_AGAIN_LABEL                 = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.PasswordAgainLabel";
  private static final String    I18N_KEY_NEW_PASSWORD_REQUIRED_ERROR          = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.NewPasswordRequiredError";
  private static final String    I18N_KEY_NEW_PASSWORD_DESCRIPTION             = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.NewPasswordDescription";
  private static final String    I18N_KEY_NEW_PASSWORD_LABEL                   = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.NewPasswordLabel";
  private static final String    I18N_KEY_CURRENT_PASSWORD_INVALID_ERROR       = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.CurrentPasswordInvalidError";
  private static final String    I18N_KEY_CURRENT_PASSWORD_REQUIRED_ERROR      = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.CurrentPasswordRequiredError";
  private static final String    I18N_KEY_CURRENT_PASSWORD_DESCRIPTION         = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.CurrentPasswordDescription";
  private static final String    I18N_KEY_CURRENT_PASSWORD_LABEL               = "com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog.CurrentPasswordLabel";
  private static final String    I18N_KEY_TITLE                                = "com.evleren.panel.client.framework.change_password";
  private static final String    I18N_KEY_PERMISSION_DENIED                    = "com_evleren_panel_client_ClientApplication_NoPermissionNotification";

  /**
   * Kept because the validators, the save listener and commit all need it for the current user,
   * text lookups, the core server id and the communication module.
   */
  private final ClientRootUI     rootUI;

  /* UI */
  private final VerticalLayout   rootLayout;
  private final PasswordField    passwordField;
  private final PasswordField    passwordAgainField;
  private final PasswordField    currentPassword;

  /**
   * Held as a field so commit can clear its component error before waiting for the reply.
   */
  private final Button           saveButton;

  public ChangePasswordDialog( final ClientRootUI rootUI )
  {
    this.rootUI = rootUI;

    /* Create ourself */
    setResizable( false );
    setSizeUndefined();
    setCaption( rootUI.__( I18N_KEY_TITLE ) );
    center();

    /* Create the layout */
    rootLayout = new VerticalLayout();
    rootLayout.setMargin( true );
    rootLayout.setSizeUndefined();
    setContent( rootLayout );

    /* And our Validation Form */
    final ValidatingForm form = new ValidatingForm();
    rootLayout.addComponent( form );

    /* Create the form */

    /* Old password */
    currentPassword = new PasswordField();
    currentPassword.setCaption( rootUI.__( I18N_KEY_CURRENT_PASSWORD_LABEL ) );
    currentPassword.setDescription( rootUI.__( I18N_KEY_CURRENT_PASSWORD_DESCRIPTION ) );
    currentPassword.setRequired( true );
    currentPassword.setRequiredError( rootUI.__( I18N_KEY_CURRENT_PASSWORD_REQUIRED_ERROR ) );
    currentPassword.addValidator( new Validator()
    {
      private static final long serialVersionUID = -3107133585007883250L;

      public void validate( final Object value ) throws InvalidValueException
      {
        // validate delegates to isValid and turns a false result into an InvalidValueException
        // carrying the string looked up for I18N_KEY_CURRENT_PASSWORD_INVALID_ERROR.
        if ( !isValid( value ) )
        {
          throw new InvalidValueException( rootUI.__( I18N_KEY_CURRENT_PASSWORD_INVALID_ERROR ) );
        }
      }

      public boolean isValid( final Object value )
      {
        // The typed value is compared with the password held on the current user object from
        // rootUI, so this check needs no request to the server.
        return Utilities.passwordMatches( value.toString(), rootUI.getCurrentUser().getPassword() );
      }
    } );

    form.addComponent( currentPassword );

    /* New password */
    passwordField = new PasswordField();
    passwordField.setCaption( rootUI.__( I18N_KEY_NEW_PASSWORD_LABEL ) );
    passwordField.setDescription( rootUI.__( I18N_KEY_NEW_PASSWORD_DESCRIPTION ) );
    passwordField.setRequired( true );
    passwordField.setRequiredError( rootUI.__( I18N_KEY_NEW_PASSWORD_REQUIRED_ERROR ) );
    form.addComponent( passwordField );

    /* Password again */
    passwordAgainField = new PasswordField();
    passwordAgainField.setCaption( rootUI.__( I18N_KEY_PASSWORD_AGAIN_LABEL ) );
    passwordAgainField.setDescription( rootUI.__( I18N_KEY_PASSWORD_AGAIN_DESCRIPTION ) );
    passwordAgainField.addValidator( new Validator()
    {
      private static final long serialVersionUID = 6804598635315976352L;

      public void validate( final Object value ) throws InvalidValueException
      {
        if ( !isValid( value ) )
        {
          throw new InvalidValueException( rootUI.__( I18N_KEY_PASSWORD_AGAIN_INVALID_ERROR ) );
        }
      }

      public boolean isValid( final Object value )
      {
        // The new-password field is read at validation time, so the order in which the fields were
        // typed does not matter: "abc" against "abd" fails, and "abc" against "abc" passes.
        return value.equals( passwordField.getValue() );
      }
    } );
    passwordAgainField.setRequired( true );
    passwordAgainField.setRequiredError( rootUI.__( I18N_KEY_PASSWORD_AGAIN_REQUIRED_ERROR ) );

    form.addComponent( passwordAgainField );

    /* And the save button */
    saveButton = new Button();
    saveButton.setCaption( rootUI.__( I18N_KEY_SAVE_LABEL ) );
    rootLayout.addComponent( saveButton );
    rootLayout.setComponentAlignment( saveButton, Alignment.BOTTOM_RIGHT );

    saveButton.addClickListener( new Button.ClickListener()
    {
      private static final long serialVersionUID = -2556470919045125516L;

      public void buttonClick( final Button.ClickEvent event )
      {
        // If form.validate throws, commit is never reached and the exception is only logged by the
        // catch below, so the dialog stays open with its values. The same catch logs anything
        // commit itself throws.
        try
        {
          /* Try to validate our data */
          form.validate( true );

          /* Commit our data */
          commit();
        }
        catch ( final Exception e )
        {
          logger.error( "Failed to commit password change", e );
        }
      }
    } );
  }

  /**
   * Commits the changes into the server
   */
  private void commit()
  {
    // The channel name ends with the current core server's id, so an id of 7 yields
    // "com.evleren.panel.server.core.action-7".
    final String requestChannel = "com.evleren.panel.server.core.action-"
        + rootUI.getCurrentCoreServer().getId();

    /* Build the request */
    final UserChangePasswordRequest request = new UserChangePasswordRequest( rootUI.getCurrentUser(),
                                                                             passwordField.getValue() );

    // The request carries the current user and the new password only, because the current password
    // was already checked by its validator. The reply arrives later through the callback while the
    // code below carries on.
    rootUI.getModule( CommunicationModule.class ).send(
      requestChannel,
      request,
      new RequestClient.Callback()
      {

        public void onSuccess( final Reply reply )
        {
          // Changes to the dialog from the reply are made inside rootUI.access rather than
          // directly in the callback.
          rootUI.access( new Runnable()
          {
            public void run()
            {

              // Only a PermissibleReply can report a denial; any other reply type counts as
              // success. In both cases the dialog closes afterwards, so a denial shows up only as
              // the warning notification.
              if ( reply instanceof PermissibleReply )
              {
                final PermissibleReply permissibleReply = (PermissibleReply) reply;

                /* Check if we failed */
                if ( !permissibleReply.isAllowed() )
                {
                  /* Permission denied */
                  Notification.show(
                    rootUI.__( I18N_KEY_PERMISSION_DENIED ),
                    Notification.Type.WARNING_MESSAGE );
                }
              }

              /* Close ourself */
              close();
            }
          } );
        }

        public void onException( final Exception e )
        {
          // The exception is logged first so it is recorded even if the error dialog cannot be
          // shown.
          logger.error( "Exception changing password: ", e );

          /* Release our controls and show error */
          rootUI.access( new Runnable()
          {

            public void run()
            {
              // The error dialog gets the exception message and the exception itself. The layout
              // is then re-enabled with the typed values still in place, so the user can try
              // again.
              rootUI.openErrorDialog( e.getMessage(), e );
              rootLayout.setEnabled( true );
            }
          } );
        }
      } );

    /* And disable the UI while we wait */
    saveButton.setComponentError( null );
    // This runs right after send returns, just after the save button's error is cleared. The whole
    // form is disabled, so it cannot be submitted again while the reply is pending.
    rootLayout.setEnabled( false );
  }

}
