package com.evleren.panel.client.module.user.menu.ui;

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

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This dialog window displays an "about" message with image, copyright info, etc.
 */
public class AboutDialog extends Window
{
    private static final long serialVersionUID = -7972063600330555254L;

    private static final Logger logger = LoggerFactory.getLogger(AboutDialog.class);
    
    /**
     * The translation of this key is joined to the product name with no separator in between to
     * form the window title.
     */
    private static final String I18N_KEY_ABOUT = "com.evleren.panel.client.framework.about";
    
    /**
     * This is an Image stream source that creates a stream containing the branded about image. It can be
     * used as an argument in the StreamResource constructor.
     */
    private class AboutImageStreamSource implements StreamResource.StreamSource
    {
        private static final long serialVersionUID = 1L;

        /**
         * A FileNotFoundException from Branding is logged and null is returned rather than thrown,
         * so the exception does not leave this method.
         */
        public InputStream getStream()
        {
            try
            {
                return Branding.getAboutImageInputStream();
            }
            catch (FileNotFoundException e)
            {
                logger.error("Failed to load about image stream", e);
                return null;
            }
        }
        
    }
    
    public AboutDialog(ClientRootUI app)
    {
        super(app.getLanguage().get(I18N_KEY_ABOUT) + Branding.getName());
        
        setResizable(false);
        setModal(true);
        center();
        
        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSizeUndefined();
        setContent(rootLayout);
        
        HorizontalLayout mainLayout = new HorizontalLayout();
        mainLayout.setMargin(false);
        mainLayout.setSpacing(false);
        // The row is fixed at 570 by 250 pixels. The image takes 170 pixels, and the expand ratio
        // below gives the content panel the other 400.
        mainLayout.setWidth("570px");
        mainLayout.setHeight("250px");
        rootLayout.addComponent(mainLayout);
        
        // The file name "about.png" is the name under which the streamed image is served.
        StreamResource aboutStreamResource = new StreamResource(new AboutImageStreamSource(), "about.png");
        Image aboutImage = new Image(null, aboutStreamResource);
        aboutImage.setWidth("170px");
        aboutImage.setHeight("250px");
        mainLayout.addComponent(aboutImage);
        
        Panel contentPanel = new Panel();
        contentPanel.setSizeFull();
        mainLayout.addComponent(contentPanel);
        // Ratio 1 makes the content panel take all row width that the fixed-width image leaves.
        mainLayout.setExpandRatio(contentPanel, 1.0f);
        
        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        contentLayout.setWidth("100%");
        // The undefined height lets the layout grow with its text; the full-size panel holding it
        // then scrolls when the text is taller than 250 pixels.
        contentLayout.setHeight(null);
        contentPanel.setContent(contentLayout);
        
        Label nameLabel = new Label(Branding.getName());
        contentLayout.addComponent(nameLabel);
        
        Label versionLabel = new Label(Branding.getVersion() + " rev. " + Branding.getRevision());
        contentLayout.addComponent(versionLabel);
        
        Label buildDateLabel = new Label(Branding.getBuildDate());
        contentLayout.addComponent(buildDateLabel);
        
        // ContentMode.HTML renders any markup in the about text instead of showing it as plain
        // text.
        Label textLabel = new Label("<p>" + Branding.getAboutText() + "</p>", ContentMode.HTML);
        textLabel.setWidth("100%");
        contentLayout.addComponent(textLabel);
        
        Label copyrightLabel = new Label(Branding.getCopyright());
        contentLayout.addComponent(copyrightLabel);
        
        Link webSiteLink = new Link(Branding.getWebsite(), new ExternalResource(Branding.getWebsite()));
        // The "_blank" target opens the website in a new browser window or tab.
        webSiteLink.setTargetName("_blank");
        contentLayout.addComponent(webSiteLink);
        
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setMargin(true);
        buttonLayout.setSpacing(true);
        buttonLayout.setWidth("100%");
        buttonLayout.setHeight(null);
        rootLayout.addComponent(buttonLayout);
        
        Button eulaLink = new Button(app.getLanguage().get("com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_EULALabel"));
        eulaLink.addStyleName("link");
        buttonLayout.addComponent(eulaLink);
        buttonLayout.setComponentAlignment(eulaLink, Alignment.MIDDLE_LEFT);
        // Giving the EULA button all spare width pushes the OK button to the right edge.
        buttonLayout.setExpandRatio(eulaLink, 1.0f);
        eulaLink.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event)
            {
                // The EULA window opens over this dialog, which stays open underneath.
                app.addWindow(new EULAWindow(app));
            }
        });
        
        Button okButton = new Button(app.getLanguage().get("com_evleren_panel_client_module_preference_ui_AboutPreferenceComponent_OKLabel"));
        // Escape fires the OK button, so it closes the dialog like a click does.
        okButton.setClickShortcut(KeyCode.ESCAPE);
        buttonLayout.addComponent(okButton);
        buttonLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
        okButton.focus();
        okButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event)
            {
                app.removeWindow(AboutDialog.this);
            }
        });
        
    }

}
