/*
 * Adds the agent-login part of the extension form. startup first calls super. It then adds a title
 * label, three optional text fields, a required penalty field with a non-negative check and a
 * paused checkbox, in that order. Each field is bound to one bean property on the inherited
 * fieldGroup and appended to the inherited components list. shutdown calls super, then unbinds the
 * same five field instances. getSortOrder returns 40, against 0 for the core section.
 */
package com.evleren.panel.admin.asterisk.ui.extension.forms;

import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.extension.service.AsteriskExtensionFormSection;

import org.osgi.service.component.ComponentContext;

public class AgentExtensionFormSection extends AsteriskExtensionFormSection {

    private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentLoginLabel";
    private static final String I18N_KEY_LOCATION_CAPTION = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentLocationLabel";
    private static final String I18N_KEY_LOCATION_DESC = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentLocationDescriptionLabel";
    private static final String I18N_KEY_INTERFACE_CAPTION = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentInterfaceLabel";
    private static final String I18N_KEY_INTERFACE_DESC = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentInterfaceDescriptionLabel";
    private static final String I18N_KEY_NAME_CAPTION = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentNameLabel";
    private static final String I18N_KEY_NAME_DESC = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentNameDescriptionLabel";
    private static final String I18N_KEY_PENALTY_CAPTION = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_InitialAgentPenaltyLabel";
    private static final String I18N_KEY_PENALTY_DESC = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_InitialAgentPenaltyDescriptionLabel";
    private static final String I18N_KEY_PENALTY_REQUIRED_ERROR = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_InitialAgentPenaltyRequiredMessage";
    private static final String I18N_KEY_PAUSED_CAPTION = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentPausedLabel";
    private static final String I18N_KEY_PAUSED_DESC = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_AgentPausedDescriptionLabel";
    private static final String I18N_KEY_PENALTY_INVALID_ERROR = "com_evleren_panel_admin_asterisk_ExtensionPropertiesComposite_InvalidAgentPenaltyMessage";

    /**
     * The fields are kept as members so that shutdown unbinds the exact instances startup bound.
     */
    private TextField agentLocationField;
    private TextField agentInterfaceField;
    private TextField agentNameField;
    private TextField agentPenaltyField;
    private CheckBox agentPausedField;
    
    /**
     * This is an inner class rather than a static one, because its constructor reads the enclosing
     * section's rootUI for the translated error message.
     */
    private class AgentPenaltyValidator extends AbstractValidator<Integer> {
        private static final long serialVersionUID = 1L;
        
        public AgentPenaltyValidator() {
            // The translated text becomes the validator's error message, which Vaadin shows when
            // validation fails.
            super(rootUI.__(I18N_KEY_PENALTY_INVALID_ERROR));
        }

        @Override
        public boolean isValidValue(Integer value) {       
            // 0 and 5 pass, while -1 fails.
            if (value >= 0) {
                return true;
            }
            
            return false;
        }

        @Override
        public Class<Integer> getType() {
            // Declaring Integer tells AbstractValidator which value type to expect before it calls
            // isValidValue.
            return Integer.class;
        }
    }

    @Override
    public void startup(ComponentContext context) {
        // super.startup runs before any field is built. The code below then uses the inherited
        // rootUI, fieldGroup and components.
        super.startup(context);
        
        Label title = new Label(rootUI.__(I18N_KEY_TITLE));
        title.addStyleName("h2");
        // Components appear in the order they are added, so the title comes first and the checkbox
        // last.
        components.add(title);
        
        agentLocationField = new TextField();
        agentLocationField.setCaption(rootUI.__(I18N_KEY_LOCATION_CAPTION));
        agentLocationField.setDescription(rootUI.__(I18N_KEY_LOCATION_DESC));
        agentLocationField.setRequired(false);
        // Immediate mode sends each value change to the server as soon as the field loses focus.
        agentLocationField.setImmediate(true);
        agentLocationField.setEnabled(true);
        agentLocationField.setWidth("12em");
        // The property name must match a property of the bean in fieldGroup, or binding fails.
        fieldGroup.bind(agentLocationField, "agentLocation");
        components.add(agentLocationField);
        
        agentInterfaceField = new TextField();
        agentInterfaceField.setCaption(rootUI.__(I18N_KEY_INTERFACE_CAPTION));
        agentInterfaceField.setDescription(rootUI.__(I18N_KEY_INTERFACE_DESC));
        agentInterfaceField.setRequired(false);
        agentInterfaceField.setImmediate(true);
        agentInterfaceField.setEnabled(true);
        agentInterfaceField.setWidth("12em");
        fieldGroup.bind(agentInterfaceField, "agentInterface");
        components.add(agentInterfaceField);
        
        agentNameField = new TextField();
        agentNameField.setCaption(rootUI.__(I18N_KEY_NAME_CAPTION));
        agentNameField.setDescription(rootUI.__(I18N_KEY_NAME_DESC));
        agentNameField.setRequired(false);
        agentNameField.setImmediate(true);
        agentNameField.setEnabled(true);
        agentNameField.setWidth("12em");
        fieldGroup.bind(agentNameField, "agentName");
        components.add(agentNameField);
        
        agentPenaltyField = new TextField();
        agentPenaltyField.setCaption(rootUI.__(I18N_KEY_PENALTY_CAPTION));
        agentPenaltyField.setDescription(rootUI.__(I18N_KEY_PENALTY_DESC));
        // A required field left empty fails validation with the translated message set just below.
        // This blocks the field group commit.
        agentPenaltyField.setRequired(true);
        agentPenaltyField.setImmediate(true);
        agentPenaltyField.setEnabled(true);
        agentPenaltyField.setRequiredError(rootUI.__(I18N_KEY_PENALTY_REQUIRED_ERROR));
        agentPenaltyField.setWidth("12em");
        // The penalty is entered as text. The validator checks the value bound to the agentPenalty
        // property against the 0-and-above rule.
        agentPenaltyField.addValidator(new AgentPenaltyValidator());
        fieldGroup.bind(agentPenaltyField, "agentPenalty");
        components.add(agentPenaltyField);
        
        agentPausedField = new CheckBox(rootUI.__(I18N_KEY_PAUSED_CAPTION));
        agentPausedField.setDescription(rootUI.__(I18N_KEY_PAUSED_DESC));
        // The checkbox is bound like the text fields. newObject gives agentPaused no explicit
        // value.
        fieldGroup.bind(agentPausedField, "agentPaused");
        components.add(agentPausedField);
    }
    
    @Override
    public void shutdown(ComponentContext context) {
        // Unbinding frees each property in the shared fieldGroup. FieldGroup refuses to bind a
        // second field to a property that is already bound, so a later startup would fail without
        // this.
        super.shutdown(context);
        
        fieldGroup.unbind(agentLocationField);
        fieldGroup.unbind(agentInterfaceField);
        fieldGroup.unbind(agentNameField);
        fieldGroup.unbind(agentPenaltyField);
        fieldGroup.unbind(agentPausedField);
    }
    
    @Override
    public int getSortOrder() {
        // The core section returns 0.
        return 40;
    }

}
