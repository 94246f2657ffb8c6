/*
 * Builds a Vaadin admin screen where a serial key can be activated and the current license details
 * are shown, read from the active core server. A click on the activate button hands the trimmed
 * serial to an executor thread. handleActivation disables the input, sends an activation request
 * and, in the reply callback, updates the error text, shows a notification or opens a bind or
 * error dialog, then re-enables the input. The serial field and button are outer-class fields
 * assigned inside the activation section's constructor, so that section must exist before any
 * activation runs. The info section rebuilds its grid whenever the server's "licenseInfo" property
 * changes and stops listening on detach.
 */
package com.evleren.panel.admin.ui.license;

import com.vaadin.server.ErrorMessage;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.branding.BrandingObject;
import com.evleren.panel.lib.admin.exception.LicenseException;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.admin.request.license.LicenseActivationReply;
import com.evleren.panel.lib.admin.request.license.LicenseActivationRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root composite that splits the screen into two vertical columns and places both license sections
 * in the left one.
 */
public class LicenseManagmentComposite extends CustomComponent {
    
    /**
     * Assigned only by LicenseActivationSection's constructor and read by the enable/disable
     * helpers and the activation callback.
     */
    private TextField serialKeyField;
    private Button activateButton;
    
    private final AdministrationRootUI rootUI;
    private final CoreAdministrationSession session;
    
    /**
     * Kept as a field so the activation callbacks can set or clear its error text.
     */
    private final LicenseActivationSection licenseActivationSection;

    /**
     * Used as a long, so the millisecond product 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 is
     * computed in long arithmetic and exceeds the int range without wrapping.
     */
    private static final long MAINTENANCE_EXPIRATION_WARNING_DAYS = 30;

    
    private static final long serialVersionUID = 1L;       
    private static final Logger logger = LoggerFactory.getLogger(LicenseManagmentComposite.class);
    
    
    /**
     * The session is read from rootUI once here, so rootUI must already have a core session when
     * this screen is built.
     */
    public LicenseManagmentComposite(AdministrationRootUI rootUI) {
        
        this.rootUI = rootUI;
        
        this.session = rootUI.getCoreSession();        
        
        // main horizontal layout (container layout)
        HorizontalLayout mainLayout = new HorizontalLayout();
        mainLayout.setImmediate(false);
        mainLayout.setMargin(new MarginInfo(true, false, true, false));
        mainLayout.setSpacing(true);
        mainLayout.setSizeFull();        
        setCompositionRoot(mainLayout);
               
        VerticalLayout leftSections = new VerticalLayout();       
        mainLayout.addComponent(leftSections);
        
        VerticalLayout rightSections = new VerticalLayout();
        mainLayout.addComponent(rightSections);
    
        setWidth("100.0%");
        setHeight("100.0%");
            
        // Built before any click can reach handleActivation, because this constructor is what
        // assigns serialKeyField and activateButton.
        licenseActivationSection = new LicenseActivationSection();
        leftSections.addComponent(licenseActivationSection);
        
        LicenseInfoSection licenseInfoSection = new LicenseInfoSection();
        leftSections.addComponent(licenseInfoSection);     
    }   

    /**
     * Runs on an executor thread, not the UI thread, so every UI change below goes through access
     * or accessSynchronously. Being synchronized on the composite only serializes the sending
     * step; the callback fires later, after the lock is released.
     */
    private synchronized void handleActivation(final String serial) {
        // Disables the controls before sending so the same serial cannot be submitted again while
        // a reply is pending.
        deactivateActivation();
                
        LicenseActivationRequest request = new LicenseActivationRequest(session.getRootUI().getActiveCoreServer(), serial);
        
        rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.license.acivate.request", request, new RequestClient.Callback() {
            @Override
            public void onSuccess(Reply reply) {
                final LicenseActivationReply licenseActivationReply = (LicenseActivationReply) reply;
                // On success the error is cleared and the field emptied; on failure only a
                // non-null reply message is shown, so a failed reply without a message just
                // re-enables the controls.
                if (licenseActivationReply.isSuccessful()) {
                    
                    rootUI.accessSynchronously(new Runnable() {
                        @Override
                        public void run() {
                            licenseActivationSection.setError(null); 
                            Notification.show(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_LicenseActivationSuccessfulNotification")); 
                            serialKeyField.setValue("");
                        }
                    });
                } else {
                    if (licenseActivationReply.getMessage() != null) {                        
                        rootUI.accessSynchronously(new Runnable() {
                            @Override
                            public void run() {                                
                                licenseActivationSection.setError(licenseActivationReply.getMessage());
                            }
                        });
                    }
                }
                // Reached on every reply, successful or not, so the button always returns to its
                // normal caption after a reply arrives.
                activateActivation();
            }

            @Override
            public void onException(final Exception e) {
                // A bind-required failure is not shown as an error; the previous error text is
                // cleared and a bind dialog is opened with the same serial.
                if (e instanceof LicenseException.LicenseBindRequiredException) {
                    rootUI.access(new Runnable() {
                        @Override
                        public void run() {
                            licenseActivationSection.setError(null);
                            rootUI.addWindow(new LicenseBindDialog(rootUI, serial, new LicenseActivationReply()));                                
                        }
                    });
                } else {
                    // Any other exception is logged and shown in the root UI's error dialog.
                    logger.error("Exception sending license activation request", e); 
                    session.getRootUI().accessSynchronously(new Runnable() {
                        @Override
                        public void run() {
                            session.getRootUI().openErrorDialog("There was a problem activating the license", e);
                        }
                    });
                }
                // Re-enables the controls after either exception path, matching the success path.
                activateActivation();
            }
        });
    }   
  
        
    /**
     * Queues, without waiting, the disabling of field and button plus the "please wait" caption on
     * the UI.
     */
    private void deactivateActivation() { 
        session.getRootUI().access(new Runnable() {
            @Override
            public void run() {
                activateButton.setEnabled(false);
                serialKeyField.setEnabled(false);
                activateButton.setCaption(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_PleaseWaitLabel"));
            }
        });
    }
    
    /**
     * Restores the enabled state and the activate caption. Because access may run the task later,
     * it executes after any task already queued by the callback.
     */
    private void activateActivation() {
        session.getRootUI().access(new Runnable() {
            @Override
            public void run() {
                activateButton.setEnabled(true);
                serialKeyField.setEnabled(true);
                activateButton.setCaption(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_ActivateLable"));
            }
        });
    }
    
    /**
     * Panel with the serial field, the activate button and an error line beneath them.
     */
    private class LicenseActivationSection extends CustomComponent {     
        private static final long serialVersionUID = 1L;
        
        /**
         * errorLabel only carries the component error indicator, while errorText holds the message
         * itself.
         */
        private final Label errorLabel = new Label();  
        private final Label errorText = new Label();
        
        public LicenseActivationSection() {
            Panel mainPanel = new Panel();
            mainPanel.setSizeFull();
            setCompositionRoot(mainPanel);

            VerticalLayout mainLayout = new VerticalLayout();
            mainLayout.setSizeUndefined();
            mainLayout.setSpacing(true);
            mainLayout.setMargin(true);
            mainPanel.setContent(mainLayout);

            Label title = new Label(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_ActivationLabel"));
            title.addStyleName("h2");
            title.setSizeUndefined();
            mainLayout.addComponent(title);
            
            HorizontalLayout centerLayout = new HorizontalLayout();
            centerLayout.setSizeUndefined();
            centerLayout.setSpacing(true);
            mainLayout.addComponent(centerLayout);
            
            serialKeyField = new TextField();
            serialKeyField.setHeight(null);
            serialKeyField.setWidth("300px");
            serialKeyField.setInputPrompt(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_SerialKeyPrompt"));
            centerLayout.addComponent(serialKeyField);
            
            activateButton = new Button(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_ActivateLabel"));
            centerLayout.addComponent(activateButton);            
            activateButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // The click listener runs on the UI thread and passes the work to the root
                    // UI's executor, so the request does not block the click. A blank or
                    // whitespace-only value does nothing and leaves the controls enabled.
                    rootUI.getExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!serialKeyField.getValue().trim().equals("")) {
                                handleActivation(serialKeyField.getValue().trim());
                            }
                        }
                    });
                }
            });
            
            HorizontalLayout bottomLayout = new HorizontalLayout();
            bottomLayout.setSizeUndefined();
            bottomLayout.addComponent(errorLabel);
            bottomLayout.addComponent(errorText);
            mainLayout.addComponent(bottomLayout);
        }
        
        /**
         * A null message empties the text and removes the error indicator; any other value sets
         * both to that message.
         */
        private void setError(String errorMessage) {
            errorText.setValue(errorMessage);
            errorLabel.setComponentError(errorMessage != null ? (ErrorMessage) new UserError(errorMessage) : null);
        }
    }



    /**
     * Panel that shows the license as a two-column grid of label and value, rebuilt on each change
     * of the server's license info.
     */
    private class LicenseInfoSection extends CustomComponent implements PropertyChangeListener {
        private GridLayout propertyLayout;
        
        private final VerticalLayout mainLayout;
        
        private static final long serialVersionUID = 1L;
        
        public LicenseInfoSection() {
            Panel mainPanel = new Panel();
            mainPanel.setSizeFull();
            setCompositionRoot(mainPanel);   
            
            mainLayout = new VerticalLayout();
            mainLayout.setMargin(true);
            mainLayout.setSpacing(true);
            mainPanel.setContent(mainLayout);
            

            Label title = new Label(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_LicenseInfomationLabel"));
            title.addStyleName("h2");
            mainLayout.addComponent(title);
                        
            // Fills the grid once before registering, so the panel has content even if no change
            // event ever arrives.
            update();
                        
            session.getRootUI().getActiveCoreServer().addPropertyChangeListener("licenseInfo", this);
        }        
        
        /**
         * Sizes a new grid to the exact number of rows it will fill, replaces the old grid with
         * it, then adds rows in a fixed order: licensed to, type, serial, expiration, maintenance,
         * then each displayed module property.
         */
        public void update() {     
        	// When this is true the maintenance row is neither counted nor added.
        	final boolean isXactView = Branding.getBrandId() == 2L;
            final LicenseInfo licenseInfo = session.getRootUI().getActiveCoreServer().getLicenseInfo(); 
            
            // The count must match the addProperty calls below. Example: two displayed module
            // properties, an expiration date and a maintenance date on a non-branded view give 3 +
            // 2 + 1 + 1 = 7 rows.
            int rows = 3; // 3 is base rows ( licensed to, type, serial )
            
            // With no license info only the three base rows are created, each with an empty value.
            if (licenseInfo != null) {
                for (ModuleLicenseInfo moduleLicenseInfo : licenseInfo.getModuleLicenses().values()) {
                    for (ModuleLicensePropertyInfo prop : moduleLicenseInfo.getProperties().values()) {
                        if (prop.isDisplay()) {
                            rows++;
                        }
                    }
                }
            }
            
            if (licenseInfo != null && licenseInfo.getExpirationDate() != null) {
                rows++;
            }
            
            if (licenseInfo != null && licenseInfo.getMaintenanceExpirationDate() != null && !isXactView) {
                rows++;
            }
            
            // Null on the first call from the constructor; on later calls the old grid is removed
            // so rows are not shown twice.
            if (propertyLayout != null) {
                mainLayout.removeComponent(propertyLayout);
            }

            propertyLayout = new GridLayout(2, rows);
            propertyLayout.setSpacing(true);
            mainLayout.addComponent(propertyLayout);      
            
            addProperty(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_LicensedToLabel"), null, licenseInfo != null && licenseInfo.getLicensedTo() != null ? licenseInfo.getLicensedTo() : "", null, null, null, null);
            addProperty(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_TypeLabel"), null, licenseInfo != null ? licenseInfo.getType().toString() : "", null, null, null, null);
            addProperty(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_SerialKeyLabel"), null, licenseInfo != null && licenseInfo.getSerial() != null ? licenseInfo.getSerial().toString() : "", null, null, null, null);

            if (licenseInfo != null && licenseInfo.getExpirationDate() != null) {
                addProperty(rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_ExpirationDateLabel"), rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_ExpirationDateDescriptionLabel"), 
                		DateFormat.getDateInstance(DateFormat.MEDIUM, rootUI.getRequest().getLocale()).format(licenseInfo.getExpirationDate()), null, null, null, null);
            } 
            
            // Maintenance is marked critical once its date has passed and marked as a warning
            // within the last 30 days before it.
            if (licenseInfo != null && licenseInfo.getMaintenanceExpirationDate() != null && !isXactView) {     
                final Date now = new Date(System.currentTimeMillis());
                // Example: if maintenance ends 10 days from now, warningDate lies 20 days in the
                // past, so the warning branch is taken. If it ends 40 days from now, warningDate
                // is 10 days ahead and no style or notification is set.
                final Date warningDate = new Date(licenseInfo.getMaintenanceExpirationDate().getTime() - (MAINTENANCE_EXPIRATION_WARNING_DAYS * 24 * 60 * 60 * 1000));
                String valueStyle = null;
                String notification = null;
                
                if (licenseInfo.getMaintenanceExpirationDate().before(now)) {
                    valueStyle = "maintenance-value-label-critical";
                    notification = rootUI.getLanguage().get("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_MaintenanceExpiredLabel");
                } else if (warningDate.before(now)) {
                    // Integer division truncates, so 9.5 remaining days are reported as 9.
                    long deltaTime = licenseInfo.getMaintenanceExpirationDate().getTime() - now.getTime();                    
                    valueStyle = "maintenance-value-label-warn";                    
                    notification = rootUI.getLanguage().get("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_MaintenanceExpiringLabel");
                    // Puts the remaining day count in place of the "[%days%]" placeholder in the
                    // localized text.
                    notification = notification.replace("[%days%]", String.valueOf(deltaTime / (24 * 60 * 60 * 1000)));
                }
                
                final BrandingObject brandingObject = Branding.getInstance();  
                String renewLink = null;
                String renewText = null;
                // A renew link is offered only when the branding supplies a non-empty URL and the
                // maintenance is expired or inside the warning window.
                if (brandingObject.getMaintenanceRenewURL() != null && !brandingObject.getMaintenanceRenewURL().isEmpty() && notification != null) {
                    renewLink = brandingObject.getMaintenanceRenewURL();
                    renewText = rootUI.getLanguage().get("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_MaintenanceRenewLabel");
                }
                
                addProperty(
                        rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_MaintenanceExpirationDateLabel"), 
                        rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_MaintenanceExpirationDateDescriptionLabel"), 
                        DateFormat.getDateInstance(DateFormat.MEDIUM, rootUI.getRequest().getLocale()).format(licenseInfo.getMaintenanceExpirationDate()),
                        valueStyle, 
                        notification,
                        renewText,
                        renewLink);
            }
            
            if (licenseInfo != null) {
                for (ModuleLicenseInfo moduleLicenseInfo : licenseInfo.getModuleLicenses().values()) {
                    for (ModuleLicensePropertyInfo prop : moduleLicenseInfo.getProperties().values()) {
                        if (prop.isDisplay()) {
                            // A stored value of "-1" is shown as the localized unlimited text
                            // instead of the number.
                            String propValue = prop.getValue().equals("-1") ? rootUI.__("com_evleren_panel_admin_ui_license_LicenseManagmentComposite_UnlimitedLabe") : prop.getValue();
                            addProperty(prop.getDisplayName() + ":", prop.getDescription(), propValue, null, null, null, null);
                        }
                    }
                }
            }            
        }
        
        /**
         * Every call adds exactly two components to the grid, one per column, which is what lets
         * the row index be derived from the component count.
         */
        public void addProperty(String label, String description, String value, String valueStyle, String notification, String linkText, String linkURL) {
            // Example: after the three base rows the grid holds 6 components, so the next property
            // goes to row 3.
            int row = propertyLayout.getComponentCount() / 2;
            Label labelLabel = new Label(label);
            labelLabel.setDescription(description);
            propertyLayout.addComponent(labelLabel, 0, row);
            
            // The notification, if any, is appended to the value after a single space.
            Label valueLabel = new Label(value + (notification != null ? (" " + notification) : ""));
            valueLabel.addStyleName("maintenance-value");
            valueLabel.setDescription(description);
            if (valueStyle != null) {
                valueLabel.addStyleName(valueStyle);
            }
            
            // With both link text and URL present, the value label and the link share one
            // horizontal layout in the value column, so the row still adds only one component
            // there.
            if (linkText != null && linkURL != null) {
                HorizontalLayout layout = new HorizontalLayout();
                layout.setMargin(false);
                layout.setSpacing(true);
                layout.setSizeUndefined();
                propertyLayout.addComponent(layout, 1, row);
                layout.addComponent(valueLabel);
                layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
                final BrandingObject brandingObject = Branding.getInstance();                 
                // Checks the branding URL again, so without a non-empty renew URL the layout holds
                // only the value label.
                if (brandingObject.getMaintenanceRenewURL() != null && !brandingObject.getMaintenanceRenewURL().isEmpty()) {
                    Link renewLink = new Link(linkText, new ExternalResource(linkURL));
                    // Opens the renew page in a new browser window or tab.
                    renewLink.setTargetName("_blank");
                    renewLink.setSizeUndefined();
                    layout.addComponent(renewLink);
                    layout.setComponentAlignment(renewLink, Alignment.MIDDLE_LEFT);
                }
            } else {
                propertyLayout.addComponent(valueLabel, 1, row);
            }
        }
        
        /**
         * Change events can arrive on a thread that does not hold the UI session lock, so the
         * rebuild is queued through access.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            session.getRootUI().access(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
        
        /**
         * Unregisters from the core server when the panel leaves the UI, so later license changes
         * no longer rebuild a detached component.
         */
        @Override
        public void detach() {
            super.detach();
            session.getRootUI().getActiveCoreServer().removePropertyChangeListener("licenseInfo", this);
        }
    }
}
