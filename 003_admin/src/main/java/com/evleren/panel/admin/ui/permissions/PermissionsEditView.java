/*
 * Builds a Vaadin permissions screen with a 240px list of subject groups and users on the left and
 * an expanding editor on the right, topped by a title, an enable toggle and a save button. The
 * view draws the screen and passes user actions on: toggle and save clicks, subject clicks,
 * single-policy edits and bulk "set selected" actions all go to the presenter, which sends state
 * back through the public setters. The inner editor keeps maps from each PermissionType to the
 * client-state object it renders, so addPermissionType must run for a type before any per-type
 * setter is called for it. Each per-type change writes into that shared state and calls
 * markAsDirty so the client gets the new values.
 */
package com.evleren.panel.admin.ui.permissions;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.vaadin.OrderedLayoutSorter;
import com.evleren.panel.vaadin.shared.permissions.PermissionsEditorState;
import com.evleren.panel.vaadin.ui.permissions.PermissionsEditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private layout that holds no permission data of its own: the presenter decides what to
 * show, and the view only forwards clicks and editor callbacks back to it.
 */
class PermissionsEditView extends HorizontalLayout {

    private static final long serialVersionUID = -9116515735909644767L;

    private static final Logger logger = LoggerFactory
            .getLogger(PermissionsEditView.class);

    private static final String I18N_KEY_ENABLED = "com.evleren.panel.admin.permissions.enabled";
    private static final String I18N_KEY_DISABLED = "com.evleren.panel.admin.permissions.disabled";
    private static final String I18N_KEY_ENABLE_DESC = "com.evleren.panel.admin.permissions.enable_desc";
    private static final String I18N_KEY_DISABLE_DESC = "com.evleren.panel.admin.permissions.disable_desc";
    private static final String I18N_KEY_LICENSE_DISABLED_DESC = "com.evleren.panel.admin.permissions.license_disabled_desc";
    private static final String I18N_KEY_SAVE_PERMISSIONS = "com.evleren.panel.admin.permissions.save";
    private static final String I18N_KEY_SELECT = "com.evleren.panel.admin.permissions.select";
    private static final String I18N_KEY_SELECT_ALL = "com.evleren.panel.admin.permissions.select.all";
    private static final String I18N_KEY_SELECT_NONE = "com.evleren.panel.admin.permissions.select.none";
    private static final String I18N_KEY_SET_SELECTED_TO = "com.evleren.panel.admin.permissions.set_selected_to";

    private static final String I18N_KEY_USERS = "com.evleren.panel.admin.permissions.users.title";
    private static final String I18N_KEY_GROUPS = "com.evleren.panel.admin.permissions.groups.title";
    private static final String I18N_KEY_TYPE_PREFIX = "com.evleren.panel.admin.permissions.type.";

    private static final String I18N_KEY_DEFAULT_POLICY_HEADER = "com.evleren.panel.admin.permissions.edit_policy";
    private static final String I18N_KEY_EDIT_DEFAULT_POLICY_INHERIT = "com.evleren.panel.admin.permissions.policy.inherit";
    private static final String I18N_KEY_EDIT_DEFAULT_POLICY_ALLOW = "com.evleren.panel.admin.permissions.policy.allow";
    private static final String I18N_KEY_EDIT_DEFAULT_POLICY_DENY = "com.evleren.panel.admin.permissions.policy.deny";
    private static final String I18N_KEY_EDIT_DEFAULT_POLICY_OWNED = "com.evleren.panel.admin.permissions.policy.owned";
    private static final String I18N_KEY_EDIT_POLICY_EXCEPT = "com.evleren.panel.admin.permissions.policy.except";
    private static final String I18N_KEY_EXCEPTIONS_PROMPT = "com.evleren.panel.admin.permissions.edit_exceptions.prompt";

    /**
     * Only the constructor sets the components below; the setters later change their state but
     * never replace them.
     */
    private final Editor editor;
    /**
     * Package-visible so the presenter side can add, rename, remove and select subjects directly.
     */
    final PermissionSubjectList subjectList;
    private final Label title;
    private final Button enabledButton;
    private final Button saveButton;

    private final AdministrationRootUI rootUI;
    private final PermissionsEditPresenter presenter;

    /**
     * Builds the whole component tree at once, so every setter can be called as soon as
     * construction returns; the presenter is only called later, from click listeners.
     */
    public PermissionsEditView(final AdministrationRootUI rootUI, final PermissionsEditPresenter presenter) {
        logger.debug("Starting up");

        this.rootUI = rootUI;
        this.presenter = presenter;

        setSizeFull();
        addStyleName("permissions");

        subjectList = new PermissionSubjectList();
        addComponent(subjectList);

        VerticalLayout editorLayout = new VerticalLayout();
        editorLayout.setSizeFull();
        editorLayout.addStyleName("subject-editor");
        // MarginInfo takes top, right, bottom and left in that order, so the editor column has
        // margins on every side except the bottom.
        editorLayout.setMargin(new MarginInfo(true, true, false,
                true));
        addComponent(editorLayout);
        // The subject list is a fixed 240px wide, so a ratio of 1 gives the editor column all of
        // the remaining width.
        setExpandRatio(editorLayout, 1.0f);

        HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setWidth("100%");
        titleLayout.setHeight(null);
        titleLayout.setMargin(new MarginInfo(false, false, false,
                true));
        titleLayout.setSpacing(true);
        editorLayout.addComponent(titleLayout);

        title = new Label();
        title.addStyleName("h1");
        title.setSizeUndefined();
        titleLayout.addComponent(title);
        titleLayout.setComponentAlignment(title, Alignment.MIDDLE_LEFT);

        enabledButton = new Button(rootUI.__(I18N_KEY_ENABLED));
        enabledButton.setSizeUndefined();
        enabledButton.addStyleName("permissions-enabled");
        enabledButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 8716434373197377118L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                presenter.toggleEnabled();
            }
        });
        titleLayout.addComponent(enabledButton);
        titleLayout.setComponentAlignment(enabledButton,
                Alignment.MIDDLE_LEFT);
        // Giving the toggle all the spare width in the title row pushes the save button, which is
        // right-aligned, to the far edge.
        titleLayout.setExpandRatio(enabledButton, 1.0f);

        saveButton = new Button(rootUI.__(I18N_KEY_SAVE_PERMISSIONS));
        saveButton.addStyleName("permissions-save-button");
        saveButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -2939794777632803876L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                presenter.save();
            }
        });
        titleLayout.addComponent(saveButton);
        titleLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);

        // Every caption is set before the editor is added, so it never shows without its localized
        // labels.
        editor = new Editor();
        editor.setTitleHeaderText("Name");
        editor.setPolicyHeaderText(rootUI
                .__(I18N_KEY_DEFAULT_POLICY_HEADER));
        editor.setExceptionsHeaderText(rootUI
                .__(I18N_KEY_EXCEPTIONS_PROMPT));
        editor.setPolicyInheritText(rootUI
                .__(I18N_KEY_EDIT_DEFAULT_POLICY_INHERIT));
        editor.setPolicyAllowText(rootUI
                .__(I18N_KEY_EDIT_DEFAULT_POLICY_ALLOW));
        editor.setPolicyDenyText(rootUI
                .__(I18N_KEY_EDIT_DEFAULT_POLICY_DENY));
        editor.setPolicyOwnedText(rootUI
                .__(I18N_KEY_EDIT_DEFAULT_POLICY_OWNED));
        editor.setExceptText(rootUI
                .__(I18N_KEY_EDIT_POLICY_EXCEPT));
        editor.setSelectText(rootUI
                .__(I18N_KEY_SELECT));
        editor.setSelectAllText(rootUI
                .__(I18N_KEY_SELECT_ALL));
        editor.setSelectNoneText(rootUI
                .__(I18N_KEY_SELECT_NONE));
        editor.setSuggestionsText(rootUI
                .__(I18N_KEY_EXCEPTIONS_PROMPT));
        editor.setSetSelectedToText(rootUI
                .__(I18N_KEY_SET_SELECTED_TO));
        editorLayout.addComponent(editor);
        editorLayout.setExpandRatio(editor, 1.0f);
    }

    /**
     * Overrides the component's enabled flag but never calls the superclass, so only the subject
     * list, the editor and the toggle's look change. A request to enable while the toggle itself
     * is disabled (see setCanEnable) returns at once, and the view stays in the disabled state.
     * The description names the action a click would take: when permissions are enabled it shows
     * the "disable" text, and the reverse when they are disabled.
     */
    public void setEnabled(boolean enabled) {
        if (enabled && !enabledButton.isEnabled()) {
            return;
        }
        subjectList.setEnabled(enabled);
        editor.setEnabled(enabled);
        if (enabled) {
            enabledButton.addStyleName("enabled");
            enabledButton.removeStyleName("disabled");

            enabledButton.setDescription(rootUI
                    .__(I18N_KEY_DISABLE_DESC));
            enabledButton.setCaption(rootUI
                    .__(I18N_KEY_ENABLED));
        } else {
            enabledButton.addStyleName("disabled");
            enabledButton.removeStyleName("enabled");

            enabledButton.setDescription(rootUI
                    .__(I18N_KEY_ENABLE_DESC));
            enabledButton.setCaption(rootUI
                    .__(I18N_KEY_DISABLED));
        }
    }

    /**
     * The toggle is enabled or disabled first, so the guard in setEnabled sees the new state. With
     * false, the toggle gets the license description and its caption is left as it was; with true,
     * setEnabled is run again with the current flag to restore the matching caption and
     * description.
     */
    void setCanEnable(boolean canEnable) {
        enabledButton.setEnabled(canEnable);
        if (!canEnable) {
            enabledButton.setDescription(rootUI
                    .__(I18N_KEY_LICENSE_DISABLED_DESC));
        } else {
            setEnabled(isEnabled());
        }
    }

    /**
     * Hides the save button rather than disabling it, so users who cannot save never see it.
     */
    void setCanSave(boolean canSave) {
        saveButton.setVisible(canSave);
    }

    public void setTitle(String title) {
        this.title.setValue(title);
    }

    public void addPermissionType(PermissionType type) {
        editor.addPermissionType(type);
    }

    /**
     * These per-type setters pass straight to the editor, which throws a NullPointerException for
     * any type that was not first given to addPermissionType.
     */
    public void setPermissionDefaultPolicy(PermissionType type,
            String defaultPolicy) {
        editor.setPermissionDefaultPolicy(type, defaultPolicy);
    }

    public void setPermissionInheritedPolicy(PermissionType type,
            String inheritedPolicy) {
        editor.setPermissionInheritedPolicy(type, inheritedPolicy);
    }

    public void setPermissionExceptionsEnabled(PermissionType type,
            boolean enabled) {
        editor.setPermissionExceptionsEnabled(type, enabled);
    }

    public void setPermissionExceptions(PermissionType type,
            List<String> exceptions) {
        editor.setPermissionExceptions(type, exceptions);
    }

    public void setInheritAllowed(boolean allowed) {
        editor.setInheritAllowed(allowed);
    }

    public void setSubjectId(String subjectId) {
        editor.setSubjectId(subjectId);
    }

    public void setPermissionExceptionOptions(PermissionType type,
            Map<String, String> options) {
        editor.setPermissionExceptionOptions(type, options);
    }

    public void markAsChecked(PermissionType type, boolean checked) {
        editor.markAsChecked(type, checked);
    }

    /**
     * Converts server-side PermissionType objects into the client-state structures the base editor
     * draws, and turns client callbacks back into presenter calls that use PermissionType objects.
     */
    private class Editor extends PermissionsEditor {

        private static final long serialVersionUID = 8609188593889865252L;

        /**
         * One client group per PermissionType.Group, created the first time a type from that group
         * is added.
         */
        private final Map<PermissionType.Group, PermissionsEditorState.ClientPermissionGroup> groups;
        private final Map<PermissionType, PermissionsEditorState.ClientPermissionType> types;
        /**
         * Client callbacks carry only the identifier string, so this map turns the identifier back
         * into the PermissionType the presenter expects.
         */
        private final Map<String, PermissionType> idToType;

        public Editor() {
            groups = new HashMap<PermissionType.Group, PermissionsEditorState.ClientPermissionGroup>();
            types = new HashMap<PermissionType, PermissionsEditorState.ClientPermissionType>();
            idToType = new HashMap<String, PermissionType>();
        }

        /**
         * Builds the client type from the server type: the key becomes the identifier, the title
         * is localized, and the type label is looked up under the type prefix plus the enum name,
         * for example the prefix followed by "GENERAL". Policy, inherited policy and checked are
         * not set here and are filled in later by the setters.
         */
        private void addPermissionType(PermissionType type) {
            logger.debug("Adding permission type: {}", type);

            PermissionsEditorState.ClientPermissionType cType = new PermissionsEditorState.ClientPermissionType();
            cType.identifier = type.getKey();
            cType.sortOrder = type.getSortOrder();
            cType.title = rootUI.__(type.getTitleI18nKey());
            cType.type = rootUI.__(I18N_KEY_TYPE_PREFIX
                    + type.getType().toString());
            // These start empty, so the client has lists to read even before the presenter
            // supplies exceptions or options.
            cType.exceptions = new ArrayList<String>();
            cType.exceptionOptions = new HashMap<String, String>();
            // Exceptions can be edited only for GENERAL and OWNED types; the flag is false for
            // every other type.
            cType.allowEditExceptions = (type.getType() == PermissionType.Type.GENERAL)
                    || (type.getType() == PermissionType.Type.OWNED);
            types.put(type, cType);
            idToType.put(type.getKey(), type);

            if (!groups.containsKey(type.getGroup())) {
                PermissionsEditorState.ClientPermissionGroup cGroup = new PermissionsEditorState.ClientPermissionGroup();
                // A group has no key of its own, so a random UUID gives its client object a
                // distinct identifier.
                cGroup.identifier = UUID.randomUUID().toString();
                cGroup.title = rootUI.__(type.getGroup().getTitleI18nKey());
                cGroup.sortOrder = type.getGroup().getSortOrder();
                cGroup.types = new ArrayList<PermissionsEditorState.ClientPermissionType>();
                groups.put(type.getGroup(), cGroup);
                // addGroup is reached only the first time a group is seen; after that, types are
                // added to the existing group's list.
                addGroup(cGroup);
            }
            groups.get(type.getGroup()).types.add(cType);

            // Marks the component dirty so the new type and group reach the client in the next
            // response.
            markAsDirty();
        }

        public void setPermissionDefaultPolicy(PermissionType type,
                String defaultPolicy) {
            types.get(type).policy = defaultPolicy;
            markAsDirty();
        }

        public void setPermissionInheritedPolicy(PermissionType type,
                String inheritedPolicy) {
            types.get(type).inheritedPolicy = inheritedPolicy;
            markAsDirty();
        }

        public void setPermissionExceptionsEnabled(PermissionType type,
                boolean enabled) {
            types.get(type).allowExceptions = enabled;
            markAsDirty();
        }

        public void setPermissionExceptions(PermissionType type,
                List<String> exceptions) {
            // The caller's list is stored as the same object, not copied.
            types.get(type).exceptions = exceptions;
            markAsDirty();
        }

        public void setPermissionExceptionOptions(PermissionType type,
                Map<String, String> options) {
            types.get(type).exceptionOptions = options;
            markAsDirty();
        }

        public void markAsChecked(PermissionType type, boolean checked) {
            types.get(type).checked = checked;
            markAsDirty();
        }

        /**
         * Called by the base editor when a single type's policy or exceptions change. An
         * identifier with no matching entry in idToType reaches the presenter as a null type.
         */
        @Override
        protected void policyUpdated(PermissionsEditorState.ClientPermissionType type) {
            presenter.policyUpdated(idToType.get(type.identifier),
                    type.policy, type.exceptions);
        }

        /**
         * Only the identifiers go to the presenter, gathered in a set so that repeated identifiers
         * collapse into one.
         */
        @Override
        protected void setAllTo(Set<PermissionsEditorState.ClientPermissionType> types, String policy) {
            Set<String> pTypes = new HashSet<String>();
            for (PermissionsEditorState.ClientPermissionType type : types) {
                pTypes.add(type.identifier);
            }
            presenter.setAllTo(pTypes, policy);
        }
    }

    /**
     * Left-hand list with one button per subject, with groups and users in separate sections; each
     * section is kept in order by its own sorter.
     */
    class PermissionSubjectList extends VerticalLayout {

        private static final long serialVersionUID = -4322182390765213036L;

        /**
         * Keyed by subject id so that update, remove and select can find the button without
         * knowing which section it is in.
         */
        private final Map<String, Button> subjects;
        private final OrderedLayoutSorter userGroupSorter;
        private final OrderedLayoutSorter userSorter;
        private final VerticalLayout userGroupsLayout;
        private final VerticalLayout usersLayout;
        /**
         * Null until setAllUsersGroupCaption is called; while it is null, no caption equals it, so
         * groups are ordered by name only.
         */
        private String allUsersGroupCaption;

        public PermissionSubjectList() {

            subjects = new HashMap<String, Button>();
            userGroupsLayout = new VerticalLayout();
            usersLayout = new VerticalLayout();

            setWidth("240px");
            setHeight(null);
            addStyleName("subject-list");
            setMargin(new MarginInfo(true, false, false, false));

            Label groupsLabel = new Label(rootUI.__(I18N_KEY_GROUPS));
            groupsLabel.addStyleName("h2");
            addComponent(groupsLabel);

            userGroupsLayout.setWidth("100%");
            userGroupsLayout.setHeight(null);
            addComponent(userGroupsLayout);

            // Puts the all-users group first and orders the other groups by caption. For example,
            // with the all-users caption "Everyone", the groups "Beta", "Everyone" and "Admins"
            // are ordered as Everyone, Admins, Beta. String.compareTo compares by character code,
            // so "beta" comes after "Zeta".
            userGroupSorter = new OrderedLayoutSorter(
                    new Comparator<Component>() {
                        @Override
                        public int compare(Component o1, Component o2) {
                            if (o1.getCaption().equals(allUsersGroupCaption)) {
                                if (o2.getCaption().equals(allUsersGroupCaption)) {
                                    // Both all-users group
                                    return 0;
                                }
                                // 1 is the all-users, so 2 comes after
                                return -1;
                            }
                            if (o2.getCaption().equals(allUsersGroupCaption)) {
                                // 1 is normal, 2 is all-users so 2 before 1
                                return 1;
                            }
                            // Both normal groups, so compare names
                            return o1.getCaption().compareTo(o2.getCaption());
                        }
                    });
            userGroupSorter.attach(userGroupsLayout);

            Label usersLabel = new Label(rootUI.__(I18N_KEY_USERS));
            usersLabel.addStyleName("h2");
            addComponent(usersLabel);

            usersLayout.setWidth("100%");
            usersLayout.setHeight(null);
            addComponent(usersLayout);

            // Users have no special entry and are ordered by caption alone.
            userSorter = new OrderedLayoutSorter(new Comparator<Component>() {
                @Override
                public int compare(Component o1, Component o2) {
                    return o1.getCaption().compareTo(o2.getCaption());
                }
            });
            userSorter.attach(usersLayout);
        }

        /**
         * Clicking a button tells the presenter which subject was chosen; this list does not mark
         * it active itself, that happens only when select is called.
         */
        public void add(final PermissionSubject subject) {
            Button button = new Button(subject.getDisplayName());
            button.setWidth("100%");
            button.setHeight(null);
            button.addStyleName(subject.getStyleName());
            button.addStyleName("subject");
            button.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -5608062606638195810L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    presenter.selectSubject(subject);
                }
            });

            // A later add with the same id replaces the map entry, so update, remove and select
            // then act on the newest button.
            subjects.put(subject.getId(), button);

            // The subject's type chooses the section; the default branch places the button in
            // neither layout, so it is tracked in the map but not shown.
            switch (subject.getType()) {
            case GROUP:
                userGroupsLayout.addComponent(button);
                break;
            case USER:
                usersLayout.addComponent(button);
                break;
            default:
                break;
            }
        }

        /**
         * A caption change can move the button, so the list is sorted again. Both sorters run
         * because the map does not record which section holds the button. An unknown id throws a
         * NullPointerException.
         */
        public void update(String id, String displayName) {
            subjects.get(id).setCaption(displayName);
            userGroupSorter.sort();
            userSorter.sort();
        }

        /**
         * Removing from the map first means a second call, or an unknown id, finds no button and
         * does nothing.
         */
        public void remove(String id) {
            Button button = subjects.remove(id);
            if (button != null) {
                // Subject buttons live in the group or user sub-layout
                userGroupsLayout.removeComponent(button);
                usersLayout.removeComponent(button);
            }
        }

        /**
         * Clears "active" from every button so that only one is highlighted. An unknown id throws
         * a NullPointerException after the highlight has already been cleared.
         */
        public void select(String id) {
            for (Button b : subjects.values()) {
                b.removeStyleName("active");
            }
            subjects.get(id).addStyleName("active");
        }

        /**
         * Does not sort again, so the new caption only changes the order the next time the group
         * section is sorted.
         */
        public void setAllUsersGroupCaption(String caption) {
            this.allUsersGroupCaption = caption;
        }
    }

    /**
     * What the subject list needs from each entry: the id used as its map key, the caption, an
     * extra style name for the button, and the type that picks the section.
     */
    interface PermissionSubject {
        public enum Type {
            GROUP, USER
        };

        String getId();

        String getDisplayName();

        String getStyleName();

        Type getType();
    }

}
