package com.evleren.panel.client.core.user.menu.ui;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.ClientRootUI;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutDialog extends Window
{
  private static final long       serialVersionUID = -7972063600330555254L;

  private static final Logger     logger           = LoggerFactory.getLogger( AboutDialog.class );

  /* I18N */
  private static final String     I18N_KEY_ABOUT   = "com.evleren.panel.client.framework.about";

  /**
   * Each call to getStream returns whatever stream Branding.getAboutImageInputStream gives, so the
   * image is fetched whenever the StreamResource asks for it rather than cached here.
   */
  private class AboutImageStreamSource implements StreamResource.StreamSource
  {
    private static final long serialVersionUID = 1L;

    public InputStream getStream()
    {
      return Branding.getAboutImageInputStream();
    }
  }

  public AboutDialog( final ClientRootUI app )
  {
    // The caption comes from the string app.__ returns for I18N_KEY_ABOUT. If that string holds
    // "[%brandName%]", the placeholder is replaced with Branding.getName(), so "About
    // [%brandName%]" with name "MyBrand" gives "About MyBrand". Otherwise the name is appended
    // after a space, so "About" also gives "About MyBrand".
    super(
      app.__( I18N_KEY_ABOUT ).contains( "[%brandName%]" ) ? app.__( I18N_KEY_ABOUT )
                                                                               .replace( "[%brandName%]",
                                                                                         Branding.getName() )
        : app.__( I18N_KEY_ABOUT ) + " " + Branding.getName() );

    setResizable( false );
    setModal( true );
    center();

    /* Create our content */
    final VerticalLayout rootLayout = new VerticalLayout();
    rootLayout.setSizeUndefined();
    setContent( rootLayout );

    /* Add our main panel */
    final HorizontalLayout mainLayout = new HorizontalLayout();
    mainLayout.setMargin( false );
    mainLayout.setSpacing( false );
    // The outer size is fixed, so the 170px-wide image leaves the full-size content panel the
    // remaining 400px of width and the full 250px of height.
    mainLayout.setWidth( "570px" );
    mainLayout.setHeight( "250px" );
    rootLayout.addComponent( mainLayout );

    /* Add our about picture */
    final StreamResource aboutStreamResource = new StreamResource( new AboutImageStreamSource(), "about.png" );
    final Image aboutImage = new Image( null, aboutStreamResource );
    aboutImage.setWidth( "170px" );
    aboutImage.setHeight( "250px" );
    mainLayout.addComponent( aboutImage );

    /* Add text area */
    final Panel contentPanel = new Panel();
    contentPanel.setSizeFull();
    mainLayout.addComponent( contentPanel );
    // Only contentPanel gets an expand ratio, so it takes all the width the image does not use.
    mainLayout.setExpandRatio( contentPanel, 1.0f );

    final VerticalLayout contentLayout = new VerticalLayout();
    contentLayout.setMargin( true );
    contentLayout.setSpacing( true );
    contentLayout.setWidth( "100%" );
    // With an undefined height the layout grows with its labels, and the fixed-size panel around
    // it scrolls once the content is taller than 250px.
    contentLayout.setHeight( null );
    contentPanel.setContent( contentLayout );

    /* Add info */
    final Label nameLabel = new Label( Branding.getName() );
    contentLayout.addComponent( nameLabel );

    final Label versionLabel = new Label( Branding.getVersion() + " rev. " + Branding.getRevision() );
    contentLayout.addComponent( versionLabel );

    final Label buildDateLabel = new Label( Branding.getBuildDate() );
    contentLayout.addComponent( buildDateLabel );

    // Only the about text is rendered as HTML, wrapped in a paragraph; the other labels show plain
    // text.
    final Label textLabel = new Label( "<p>" + Branding.getAboutText() + "</p>", ContentMode.HTML );
    textLabel.setWidth( "100%" );
    contentLayout.addComponent( textLabel );

    final Label copyrightLabel = new Label( Branding.getCopyright() );
    contentLayout.addComponent( copyrightLabel );

    // The link is added only when the website is non-null and non-empty, and target "_blank" opens
    // it in a new browser window or tab.
    if ( Branding.getWebsite() != null && !Branding.getWebsite().isEmpty() )
    {
      final Link webSiteLink = new Link( Branding.getWebsite(), new ExternalResource( Branding.getWebsite() ) );
      webSiteLink.setTargetName( "_blank" );
      contentLayout.addComponent( webSiteLink );
    }

    /* Add the action panel */
    final HorizontalLayout buttonLayout = new HorizontalLayout();
    buttonLayout.setMargin( true );
    buttonLayout.setSpacing( true );
    buttonLayout.setWidth( "100%" );
    buttonLayout.setHeight( null );
    rootLayout.addComponent( buttonLayout );

    /* Add our EULA button */
    final Button eulaLink = new Button(
      app.__( "com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_EULALabel" ) );
    eulaLink.addStyleName( "link" );
    buttonLayout.addComponent( eulaLink );
    buttonLayout.setComponentAlignment( eulaLink, Alignment.MIDDLE_LEFT );
    // The EULA button takes the whole expand ratio of the row, which pushes the OK button to the
    // right edge.
    buttonLayout.setExpandRatio( eulaLink, 1.0f );

    eulaLink.addClickListener( new Button.ClickListener()
    {
      private static final long serialVersionUID = 1L;

      public void buttonClick( final Button.ClickEvent event )
      {
        // The EULA window is added next to this dialog rather than replacing it, so closing it
        // leaves the about dialog open.
        app.addWindow( new EULAWindow( app ) );
      }
    } );

    /* Add our OK button */
    final Button okButton = new Button(
      app.__( "com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_OKLabel" ) );
    // Pressing Escape clicks OK, so the keyboard closes the dialog the same way as a click.
    okButton.setClickShortcut( KeyCode.ESCAPE );
    buttonLayout.addComponent( okButton );
    buttonLayout.setComponentAlignment( okButton, Alignment.MIDDLE_RIGHT );
    okButton.focus();

    okButton.addClickListener( new Button.ClickListener()
    {
      private static final long serialVersionUID = 1L;

      public void buttonClick( final Button.ClickEvent event )
      {
        /* Remove our dialog */
        app.removeWindow( AboutDialog.this );
      }
    } );
  }
}
