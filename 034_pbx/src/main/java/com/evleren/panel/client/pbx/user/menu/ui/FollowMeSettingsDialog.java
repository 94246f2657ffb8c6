/*
 * Loads, shows and edits an extension's follow me settings inside an extension settings dialog.
 * setExtension sends an asynchronous settings request, and its callback either builds or refills a
 * form bound to the returned FollowMeSettings bean, or replaces the form with a "not enabled"
 * label when no settings come back. The follow me numbers live in a separate container that the
 * list select edits, and commit copies them into the bean after the form fields are written. The
 * Delete key removes selected numbers, and two validators keep the ring times in range.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.FollowMeSettings;
import com.evleren.panel.lib.pbx.request.settings.GetFollowMeSettingsReply;
import com.evleren.panel.lib.pbx.request.settings.GetFollowMeSettingsRequest;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowMeSettingsDialog extends ExtensionSettingsDialog {

    /**
     * Resource key constants
     */

    private static final String FOLLOW_ME_NOT_ENABLED_MESSAGE =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_FollowMeNotEnabledMessage";

    private static final String GROUP_RING_INVALID_MESSAGE =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_GroupRingInvalidMessage";

    private static final String PRE_RING_INVALID_MESSAGE =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_PreRingInvalidMessage";

    private static final String GROUP_RING_REQUIERED_MESSAGE =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_GroupRingRequieredMessage";

    private static final String GROUP_RING_DESCRIPTION_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_GroupRingDescriptionLabel";

    private static final String GROUP_RING_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_GroupRingLabel";

    private static final String PRE_RING_REQUIERED_MESSAGE =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_PreRingRequieredMessage";

    private static final String PRE_RING_DESCRIPTION_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_PreRingDescriptionLabel";

    private static final String PRE_RING_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_PreRingLabel";

    private static final String FOLLOW_ME_LIST_DESCRIPTION_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_FollowMeListDescriptionLabel";

    private static final String FOLLOW_ME_LIST_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_FollowMeListLabel";

    private static final String CONFIRM_DESCRIPTION_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_ConfirmDescriptionLabel";

    private static final String CONFIRM_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_ConfirmLabel";

    private static final String ENABLED_DESCRIPTION_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_EnabledDescriptionLabel";

    private static final String ENABLED_LABEL =
                    "com_evleren_panel_client_pbx_preference_ui_FollowMeSettingsDialog_EnabledLabel";

    /**
     * Property names exposed by the BeanItem built in showFollowMeSettings; each name passed to
     * formBinder.bind must appear here, or the bean item has no such property to bind.
     */
    private static final String[] fields = new String[] { "directDial", "confirm", "groupList", "preRingTime",
                    "groupRingTime" };

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Width of the follow me number list.
     */
    private static final String FIELD_WIDTH = "12em";
    private static final Logger logger = LoggerFactory.getLogger(FollowMeSettingsDialog.class);

    /**
     * Set only when a settings reply holds settings, and cleared on hiding, so commit does nothing
     * unless a form is showing for a loaded extension.
     */
    private Extension currentExtension;
    /**
     * The bean the form is bound to; commit writes the fields and the number list into it.
     */
    private FollowMeSettings currentfollowMeSettings;
    private ValidatingForm form;
    private FieldGroup formBinder;
    private Label disabledLabel;
    private ListSelect extensionListField;

    /**
     * Numbers shown in the list select, kept apart from the bean so that adding and deleting
     * numbers changes the bean only when commit copies them over.
     */
    private BeanItemContainer<String> groupListData;

    /**
     * Fixes the parent window at 400 by 525 pixels for this dialog.
     */
    public FollowMeSettingsDialog(ClientRootUI rootUI, Window parentWindow) {
        super(rootUI, parentWindow);
        parentWindow.setWidth("400px");
        parentWindow.setHeight("525px");
    }

    @Override
    protected void commit() {
        // With nothing loaded, or after hiding, there is no bean to write into.
        if (currentExtension == null || form == null) {
            return;
        }
        try {
            // A failing validator, such as a pre ring time of 3, makes this throw; the error is
            // logged and the number list is left unchanged in the bean.
            formBinder.commit();
        } catch (Exception e) {
            logger.error("Failed to commit follow me settings form", e);
            return;
        }

        // Must follow formBinder.commit: groupList is also bound to the multi-select, whose value
        // is only the selected numbers, so this line overwrites it with every number in the
        // container; duplicates collapse in the set.
        currentfollowMeSettings.setGroupList(new HashSet<String>(groupListData.getItemIds()));
    }

    @Override
    protected void setExtension(final Extension extension) {
        loadExtensionFollowMeSettings(extension);
    }

    private void loadExtensionFollowMeSettings(final Extension extension) {
        // A null extension clears the dialog without showing the disabled message.
        if (extension == null) {
            currentExtension = null;
            hideFollowMeSettings(false);
            return;
        }

        final Request request = new GetFollowMeSettingsRequest(extension);

        rootUI.getModule(CoreServerRequestClientModule.class)
                        .asyncRequest(new CallbackUiRequest() {

                            @Override
                            public boolean notifyOnSuccess() {
                                // A successful load raises no notification, so the success message
                                // below is never needed.
                                return false;
                            }

                            @Override
                            public String getSuccessMessage() {
                                return null;
                            }

                            @Override
                            public String getRequestId() {
                                // The id depends only on the current core server, so every
                                // extension on server 7 gets
                                // "com.evleren.panel.pbx.settings.request-7".
                                return new StringBuilder().append("com.evleren.panel.pbx.settings.request-")
                                                .append(rootUI.getCurrentCoreServer().getId()).toString();
                            }

                            @Override
                            public Request getRequest() {
                                return request;
                            }

                            @Override
                            public String getErrorMessage() {
                                // A fixed English text, not a resource key like the other
                                // messages.
                                return "There was a problem loading your follow me settings.";
                            }

                            @Override
                            public void onSuccess(Reply reply) {
                                FollowMeSettings followMeSettings;

                                // The reply to a GetFollowMeSettingsRequest is expected to be a
                                // GetFollowMeSettingsReply.
                                followMeSettings = ((GetFollowMeSettingsReply) reply).getFollowMeSettings();

                                // No settings means follow me is not enabled for this extension:
                                // the form is removed and the disabled message is shown instead.
                                if (followMeSettings == null) {
                                    currentExtension = null;
                                    hideFollowMeSettings(true);
                                } else {
                                    // The extension is recorded only once settings exist, which is
                                    // what lets commit proceed.
                                    currentExtension = extension;
                                    showFollowMeSettings(followMeSettings);
                                }
                            }

                        });
    }

    private void showFollowMeSettings(FollowMeSettings followMeSettings) {
        // Clears a disabled message left by an earlier extension before the form is shown.
        if (disabledLabel != null) {
            contentLayout.removeComponent(disabledLabel);
            disabledLabel = null;
        }

        // The form and the number container are built only once. Later calls refill the container
        // from the new settings and rebind the new bean. Hiding sets form to null, and the next
        // show rebuilds both from the new settings.
        if (form == null) {
            // Item ids are the number strings themselves, so removing a number by value works in
            // deleteSelectedNumbers.
            groupListData = new BeanItemContainer<String>(String.class);
            groupListData.addAll(followMeSettings.getGroupList());

            form = new ValidatingForm();
            formBinder = new FieldGroup();

            form.setFieldGroup(formBinder);
            form.setSizeFull();

            CheckBox directDialField = new CheckBox();
            directDialField.setCaption(rootUI.__(ENABLED_LABEL));
            directDialField.setDescription(rootUI.__(ENABLED_DESCRIPTION_LABEL));
            form.addComponent(directDialField);
            formBinder.bind(directDialField, "directDial");

            CheckBox confirmField = new CheckBox();
            confirmField.setCaption(rootUI.__(CONFIRM_LABEL));
            confirmField.setDescription(rootUI.__(CONFIRM_DESCRIPTION_LABEL));
            form.addComponent(confirmField);
            formBinder.bind(confirmField, "confirm");

            extensionListField = new ListSelect();
            // Typed entries become new items through ExtensionHandler, which drops anything not
            // numeric.
            extensionListField.setNewItemsAllowed(true);
            extensionListField.setNullSelectionAllowed(false);
            // Multi-select makes the value a Set of the selected numbers, which
            // deleteSelectedNumbers casts to.
            extensionListField.setMultiSelect(true);
            extensionListField.setCaption(rootUI.__(FOLLOW_ME_LIST_LABEL));
            extensionListField.setDescription(rootUI.__(FOLLOW_ME_LIST_DESCRIPTION_LABEL));
            extensionListField.setWidth(FIELD_WIDTH);
            // The list shows and edits the shared container, so refilling the container updates
            // the list without rebuilding it.
            extensionListField.setContainerDataSource(groupListData);
            extensionListField.setNewItemHandler(new ExtensionHandler(extensionListField));
            form.addComponent(extensionListField);
            formBinder.bind(extensionListField, "groupList");

            TextField preRingTimeField = new TextField();
            preRingTimeField.setCaption(rootUI.__(PRE_RING_LABEL));
            preRingTimeField.setDescription(rootUI.__(PRE_RING_DESCRIPTION_LABEL));
            preRingTimeField.setRequired(true);
            preRingTimeField.setRequiredError(rootUI.__(PRE_RING_REQUIERED_MESSAGE));
            // Required blocks an empty value, and the validator then limits it to 4 through 30.
            preRingTimeField.addValidator(new PreRingTimeValidator());
            form.addComponent(preRingTimeField);
            formBinder.bind(preRingTimeField, "preRingTime");

            TextField groupRingTimeField = new TextField();
            groupRingTimeField.setCaption(rootUI.__(GROUP_RING_LABEL));
            groupRingTimeField.setDescription(rootUI.__(GROUP_RING_DESCRIPTION_LABEL));
            groupRingTimeField.setRequired(true);
            groupRingTimeField.setRequiredError(rootUI.__(GROUP_RING_REQUIERED_MESSAGE));
            // Required blocks an empty value, and the validator then limits it to 6 through 60.
            groupRingTimeField.addValidator(new GroupRingTimeValidator());
            form.addComponent(groupRingTimeField);
            formBinder.bind(groupRingTimeField, "groupRingTime");

            // The form is added to the layout only when first built; later shows reuse the one
            // already present.
            contentLayout.addComponent(form);
        } else {
            // Replaces the previous extension's numbers instead of appending to them.
            groupListData.removeAllItems();
            groupListData.addAll(followMeSettings.getGroupList());
        }

        currentfollowMeSettings = followMeSettings;
        // Rebinding after the container refill points every field at the new bean, limited to the
        // properties in fields.
        formBinder.setItemDataSource(new BeanItem<FollowMeSettings>(followMeSettings, fields));
    }

    private void hideFollowMeSettings(boolean showDisabledMessage) {
        // Clearing the bean together with the form makes later commits return early and forces the
        // next show to rebuild.
        if (form != null) {
            contentLayout.removeComponent(form);
            form = null;
            currentfollowMeSettings = null;
        }
        // Removing any old label first keeps at most one message in the layout.
        if (disabledLabel != null) {
            contentLayout.removeComponent(disabledLabel);
            disabledLabel = null;
        }
        if (showDisabledMessage) {
            disabledLabel = new Label(rootUI.__(FOLLOW_ME_NOT_ENABLED_MESSAGE));
            contentLayout.addComponent(disabledLabel);
            contentLayout.setComponentAlignment(disabledLabel, Alignment.MIDDLE_CENTER);
        }
    }

    private void deleteSelectedNumbers() {
        // Only the container changes here; the bean's number list updates on the next commit.
        for (String number : (Set<String>) extensionListField.getValue()) {
            groupListData.removeItem(number);
        }
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        Action[] original = super.getActions(target, sender);
        // Merges the parent's actions into a set, so an action equal to one already present is not
        // added twice.
        Set<Action> actions = new HashSet<Action>(Arrays.asList(original));

        // Delete shortcut with an empty caption, no icon and no modifier keys.
        actions.add(new ShortcutAction("", null, ShortcutAction.KeyCode.DELETE, null));

        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // The parent always handles the action first, before the Delete check below.
        super.handleAction(action, sender, target);

        ShortcutAction shortcutAction = (ShortcutAction) action;

        // Delete only edits the numbers while the form is shown and no text field is being edited.
        // The parent's handling runs first for every action.
        if (shortcutAction.getKeyCode() == ShortcutAction.KeyCode.DELETE && form != null
                        && !(target instanceof TextField)) {
            deleteSelectedNumbers();
        }
    }

    /**
     * Checks the pre ring time, accepting either a text value or an Integer.
     */
    private class PreRingTimeValidator implements Validator {
        private static final long serialVersionUID = 1L;

        @Override
        public void validate(Object value) throws InvalidValueException {
            if (!isValid(value)) {
                throw new InvalidValueException(rootUI.__(PRE_RING_INVALID_MESSAGE));
            }
        }

        public boolean isValid(Object value) {
            // The placeholder is replaced on every path that reaches the range check.
            int time = -1;

            if (value instanceof String) {
                String strValue = (String) value;
                // Text that is not numeric fails before parsing, so "ten" is rejected without an
                // exception.
                if (!Utilities.isNumeric(strValue)) {
                    return false;
                }
                time = Integer.parseInt(strValue);
            } else {
                time = (Integer) value;
            }

            // Accepts 4 through 30 inclusive: "4" and "30" pass, "3" and "31" fail.
            if (time < 4 || time > 30) {
                return false;
            }
            return true;
        }
    }

    /**
     * Checks the group ring time, accepting either a text value or an Integer.
     */
    private class GroupRingTimeValidator implements Validator {
        private static final long serialVersionUID = 1L;

        @Override
        public void validate(Object value) throws InvalidValueException {
            if (!isValid(value)) {
                throw new InvalidValueException(rootUI.__(GROUP_RING_INVALID_MESSAGE));
            }
        }

        public boolean isValid(Object value) {
            // The placeholder is replaced on every path that reaches the range check.
            int time = -1;

            if (value instanceof String) {
                String strValue = (String) value;
                // Text that is not numeric fails before parsing, so "ten" is rejected without an
                // exception.
                if (!Utilities.isNumeric(strValue)) {
                    return false;
                }
                time = Integer.parseInt(strValue);
            } else {
                time = (Integer) value;
            }

            // Accepts 6 through 60 inclusive: "6" and "60" pass, "5" and "61" fail.
            if (time < 6 || time > 60) {
                return false;
            }
            return true;
        }
    }

    // Only accepts numeric entries as new follow me numbers
    private class ExtensionHandler extends AbstractSelect.DefaultNewItemHandler {
        private static final long serialVersionUID = 1L;

        public ExtensionHandler(AbstractSelect select) {
            // Qualified superclass constructor call, needed because DefaultNewItemHandler is an
            // inner class of AbstractSelect; it ties the handler to the given select.
            select.super();
        }

        @Override
        public void addNewItem(String newItemCaption) {
            // Non-numeric text is dropped silently; numeric text goes to the default handler,
            // which adds it to the list's container, here groupListData.
            if (Utilities.isNumeric(newItemCaption)) {
                super.addNewItem(newItemCaption);
            }
        }
    }

}
