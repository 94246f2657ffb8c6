/*
 * Builds the core-server settings section where an admin picks a chat driver and sees that
 * driver's own form. startup takes the chat configuration model from the ChatAdministrationSession
 * and works on a copy of it. It then creates one driver definition per component factory
 * registered under the driver form provider name, fills the combo box with them and preselects the
 * one whose id matches the stored id. Each selection goes through setDriver, which writes the id
 * into the copy and swaps in the driver's form. On commit the chosen driver gets preCommit;
 * afterwards the copy is sent as an edit request and the driver gets postCommit.
 */
package com.evleren.panel.admin.chat.ui.coreserver.forms;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.chat.session.ChatAdministrationSession;
import com.evleren.panel.admin.chat.ui.service.ChatDriverDefinition;
import com.evleren.panel.admin.coreserver.service.CoreServerFormSection;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.chat.model.ChatConfigurationModel;
import com.evleren.panel.lib.admin.chat.request.ChatConfigurationEditRequest;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component is responsible for drawing the chat settings for the core server.
 */
public class ChatCoreServerSettingsFormSection extends CoreServerFormSection 
        implements FieldGroup.CommitHandler, Property.ValueChangeListener {

    /** Generated serial version UID */
    private static final long serialVersionUID = 23364676044191757L;
    
    private static final Logger logger = LoggerFactory.getLogger(
            ChatCoreServerSettingsFormSection.class);
    
    private static final String I18N_KEY_CHAT_DRIVER_DESCRIPTION = 
            "com.evleren.panel.admin.chat.ui.coreserver.forms.driver.description";
    
    private static final String I18N_KEY_CHAT_DRIVER_LABEL = 
            "com.evleren.panel.admin.chat.ui.coreserver.forms.driver";
    
    private static final String I18N_KEY_FORM_SECTION_TITLE = 
            "com.evleren.panel.admin.chat.ui.coreserver.forms.title";
    
    private ChatAdministrationSession session;
    
    private ComboBox chatDriverComboBox;
    
    private CssLayout driverFormSectionLayout;
    
    private ChatConfigurationModel chatConfigurationModel;
    
    /**
     * Keeps every component instance created in startup so that shutdown can dispose of them; the
     * definitions themselves live in the combo box container.
     */
    private Set<ComponentInstance> driverDefinitionInstances = new HashSet<ComponentInstance>();
    
    @Override
    public void startup(ComponentContext componentContext) {
        super.startup(componentContext);
        
        BundleContext bundleContext = componentContext.getBundleContext();
        
        try {
            // The chat session must already be registered with this UI's session manager; if it is
            // not, startup logs the error and fails with IllegalStateException.
            this.session = (ChatAdministrationSession) this.rootUI.getSessionManager().getSession(ChatAdministrationSession.SESSION_NAME);
        } catch (SessionNotAvailableException e) {
            logger.error("Could not get ChatAdministrationSession: ", e);
            throw new IllegalStateException(e);
        }
        
        this.chatConfigurationModel = this.session.getChatConfigurationModel();
        
        // The section cannot be built without this model, because both the preselected driver id
        // and the edit request come from it.
        if(this.chatConfigurationModel == null) {
            throw new IllegalStateException("The ChatConfigurationModel is not yet available");
        }
        
        // setDriver writes to this copy rather than to the model held by the session, and the copy
        // is what postCommit sends.
        this.chatConfigurationModel = this.chatConfigurationModel.copy();
        
        BeanItemContainer<ChatDriverDefinition> driverData = 
                new BeanItemContainer<ChatDriverDefinition>(ChatDriverDefinition.class);
        
        Label title = new Label(rootUI.__(I18N_KEY_FORM_SECTION_TITLE));
        title.addStyleName("h2");
        this.components.add(title);
        
        this.chatDriverComboBox = new ComboBox(
                rootUI.__(I18N_KEY_CHAT_DRIVER_LABEL));
        this.chatDriverComboBox.setDescription(
                rootUI.__(I18N_KEY_CHAT_DRIVER_DESCRIPTION));
        // With new items and null selection disallowed, the user can only pick one of the
        // definitions added below.
        this.chatDriverComboBox.setNewItemsAllowed(false);
        this.chatDriverComboBox.setNullSelectionAllowed(false);
        this.chatDriverComboBox.setTextInputAllowed(false);
        this.chatDriverComboBox.setSizeUndefined();
        this.chatDriverComboBox.setContainerDataSource(driverData);
        // Captions come from each definition's chatDriverName bean property, that is,
        // getChatDriverName().
        this.chatDriverComboBox.setItemCaptionPropertyId("chatDriverName");
        this.chatDriverComboBox.addValueChangeListener(this);
        this.components.add(this.chatDriverComboBox);
        
        
  
        // Placeholder that setDriver clears and refills with the selected driver's settings
        // component.
        this.driverFormSectionLayout = new CssLayout();
        this.driverFormSectionLayout.setSizeUndefined();
        this.components.add(this.driverFormSectionLayout);
        
        String filter;
        Collection<ServiceReference<ComponentFactory>> servicesRefs;
        try {
            // Each new driver definition instance receives the root UI under the key "rootUI".
            Dictionary<String, Object> props = new Hashtable<String, Object>(); 
            props.put("rootUI", rootUI);
            
            filter = "(" + ComponentConstants.COMPONENT_FACTORY + "=com.evleren.panel.chat.driver.core.form.provider)";
            // The typed lookup returns an empty collection when no factory matches; the combo then
            // stays empty and nothing is preselected.
            servicesRefs = bundleContext.getServiceReferences(ComponentFactory.class, filter);
            
            for(ServiceReference<ComponentFactory> serviceRef : servicesRefs) {
                ComponentFactory factory = bundleContext.getService(serviceRef);
                ComponentInstance instance = factory.newInstance(props);
                // The factory is released straight after newInstance; the created instance lives
                // on until shutdown disposes it.
                bundleContext.ungetService(serviceRef);
                
                ChatDriverDefinition definition = (ChatDriverDefinition) instance.getInstance();
                this.driverDefinitionInstances.add(instance);
                
                driverData.addItem(definition);
                
                // Appends each driver's name in bold, followed by its description, to the combo
                // tooltip, so the tooltip grows by one block per driver found.
                chatDriverComboBox.setDescription(
                        chatDriverComboBox.getDescription() + 
                        "<br /></br /><span style=\"font-weight: bold;\">" + 
                        definition.getChatDriverName() + "</span>: " +
                        definition.getChatDriverDescription());
                
                // Comparing from the definition's id means a null stored id simply matches
                // nothing. The value listener is already attached, so setValue fires valueChange,
                // and setDriver runs a second time with the same definition.
                if(definition.getChatDriverId().equals(
                        this.chatConfigurationModel.getSelectedChatDriverId())) {
                    setDriver(definition);
                    
                    this.chatDriverComboBox.setValue(definition);
                }
            }
        } catch (InvalidSyntaxException e) {
            // Only an invalid filter lands here; the error is logged and shown to the user, and
            // the combo keeps whatever drivers were added before the failure.
            logger.error("An error occurred while trying to load the chat providers", e);
            rootUI.openErrorDialog(
                    "An error occurred while trying to load the chat providers", e);
        }
    }
    
    @Override
    public void shutdown(ComponentContext componentContext) {
        super.shutdown(componentContext);
        
        // Disposes each driver definition instance created in startup.
        for(ComponentInstance instance : this.driverDefinitionInstances) {
            instance.dispose();
        }
    }
    
    /**
     * Sets the given driver.
     * 
     * @param definition the driver definition
     */
    private void setDriver(ChatDriverDefinition definition) {
        // Clearing first ensures that only the current driver's form is shown.
        this.driverFormSectionLayout.removeAllComponents();
        // The selection changes only the working copy; it leaves this section solely through the
        // request sent in postCommit.
        this.chatConfigurationModel.setSelectedChatDriverId(definition.getChatDriverId());
        
        Component driverSettingsComponent = definition.getCoreSettingDriverFormComponent();
        
        // A driver without settings, such as the default driver that returns null, leaves the
        // layout empty and without the active style.
        if(driverSettingsComponent != null) {
            this.driverFormSectionLayout.addComponent(driverSettingsComponent);
            this.driverFormSectionLayout.addStyleName("active-chat-driver-settings");
        } else {
            this.driverFormSectionLayout.removeStyleName("active-chat-driver-settings");
        }
    }

	/**
     * {@inheritDoc}
     * 
     * <p>
     * The sort order for this section is 20.
     * </p>
     */
    @Override
    public int getSortOrder() {
        return 20;
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>
     * When the selected value of the driver combobox changes, the new driver needs
     * to be activated and the forms adjusted accordingly.
     * </p>
     */
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        setDriver((ChatDriverDefinition) this.chatDriverComboBox.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // The driver hook runs only when a driver is selected.
        ChatDriverDefinition definition = (ChatDriverDefinition) this.chatDriverComboBox.getValue();
        if(definition != null) {
            definition.preCommit();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * After the changes have been committed, a chat configuration edit request is 
     * sent and the selected chat driver is notified.
     * </p>
     */
    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
        // The edit request is queued asynchronously, so this method does not wait for the server
        // to answer.
        this.rootUI.getRequestManager().asyncRequest(new UIRequest() {

            @Override
            public boolean notifyOnSuccess() {
                // No success notice is shown; only a failure produces the message given below.
                return false;
            }

            @Override
            public String getSuccessMessage() {
                return null;
            }

            @Override
            public String getRequestId() {
                // The request is keyed to whichever core server is active when the request manager
                // reads this id.
                return "com.evleren.panel.chat.config.request" + "-" + 
                        rootUI.getActiveCoreServer().getId();
            }

            @Override
            public Request getRequest() {
                // Sends the working copy, which includes the driver id that setDriver set.
                return new ChatConfigurationEditRequest(
                        ChatCoreServerSettingsFormSection.this.chatConfigurationModel);
            }

            @Override
            public String getErrorMessage() {
                return "An error occurred while saving the chat settings";
            }
        });
        
        // The driver's postCommit runs once the request has been handed off, not after the server
        // has confirmed the change.
        ChatDriverDefinition definition = (ChatDriverDefinition) this.chatDriverComboBox.getValue();
        if(definition != null) {
            definition.postCommit();
        }
    }

}
