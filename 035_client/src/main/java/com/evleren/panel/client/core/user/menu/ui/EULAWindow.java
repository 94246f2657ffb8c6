/*
 * Opens a modal, non-resizable window that shows Branding.getEula() in a read-only text area, with
 * an OK button below it. Clicking OK, or pressing Escape through its click shortcut, removes the
 * window from the ClientRootUI it was built with.
 */
package com.evleren.panel.client.core.user.menu.ui;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.ClientRootUI;

public class EULAWindow extends Window
{
  private static final long serialVersionUID = 1L;

  public EULAWindow( final ClientRootUI app )
  {
    setCaption( app.__( "com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_EULALabel" ) );
    setModal( true );
    setResizable( false );

    /* Create our layout */
    final VerticalLayout mainLayout = new VerticalLayout();

    mainLayout.setMargin( true );
    mainLayout.setSpacing( true );
    mainLayout.setSizeUndefined();

    setContent( mainLayout );

    /* Add the EULA content */
    final TextArea eulaTextArea = new TextArea( null, Branding.getEula() );
    // 30 columns by 20 rows sizes the area in characters, and longer text scrolls inside it.
    eulaTextArea.setColumns( 30 );
    eulaTextArea.setRows( 20 );
    // Read-only is set after the text is passed to the constructor, so the text is shown but
    // cannot be edited.
    eulaTextArea.setReadOnly( true );

    mainLayout.addComponent( eulaTextArea );

    /* Add our OK button */
    final Button okButton = new Button(
      app.__( "com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_OKLabel" ) );
    okButton.setClickShortcut( KeyCode.ESCAPE );
    mainLayout.addComponent( okButton );
    mainLayout.setComponentAlignment( okButton, Alignment.MIDDLE_RIGHT );
    // Focus starts on OK so the window can be dismissed straight from the keyboard.
    okButton.focus();

    okButton.addClickListener( new Button.ClickListener()
    {
      private static final long serialVersionUID = 1L;

      public void buttonClick( final Button.ClickEvent event )
      {
        /* Remove our dialog */
        app.removeWindow( EULAWindow.this );
      }
    } );
  }

}
