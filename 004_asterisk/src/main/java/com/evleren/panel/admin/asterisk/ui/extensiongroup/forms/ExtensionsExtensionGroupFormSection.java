/*
 * Shows all users and Asterisk extensions of the configuration models in a tree table and lets the
 * admin set one extension group's members, viewers and editors with checkboxes. Startup builds the
 * table, adds extension rows first and then user rows, hangs each user's extensions under that
 * user, and registers listeners on the model collections, on each row's name properties and on the
 * group's publicGroup flag. Checkbox changes write straight into the shared extGroup, while model
 * changes reach the table through rootUI.access, which adds, removes, renames and re-sorts rows.
 * Shutdown detaches the same listeners that startup attached.
 */
package com.evleren.panel.admin.asterisk.ui.extensiongroup.forms;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.asterisk.extensiongroup.service.AsteriskExtensionGroupFormSection;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.AsteriskAdminUtils;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own listener for the group's publicGroup property, so that the viewer column can be
 * rebuilt when that flag flips.
 */
public class ExtensionsExtensionGroupFormSection extends AsteriskExtensionGroupFormSection implements
        PropertyChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(ExtensionsExtensionGroupFormSection.class);
    private static final String I18N_KEY_EDITOR = "com.evleren.panel.admin.asterisk.extension_groups.table.column.editor";
    private static final String I18N_KEY_VIEWER = "com.evleren.panel.admin.asterisk.extension_groups.table.column.viewer";
    private static final String I18N_KEY_MEMBER = "com.evleren.panel.admin.asterisk.extension_groups.table.column.member";
    private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_asterisk_ExtensionGroupExtensionForm_ExtensionsLabel";
    private static final String USER_LABEL = "com_evleren_panel_admin_asterisk_ExtensionGroupExtensionForm_UserLabel";
    private static final String EXTENSION_LABEL = "com_evleren_panel_admin_asterisk_ExtensionGroupExtensionForm_ExtensionLabel";
    private static final String TYPE_LABEL = "com_evleren_panel_admin_asterisk_ExtensionGroupExtensionForm_TypeLabel";
    private static final String NAME_LABEL = "com_evleren_panel_admin_asterisk_ExtensionGroupExtensionForm_NameLabel";
    private CoreAdministrationSession coreSession;
    /**
     * Rows are keyed by the model objects themselves: users are roots and extensions are leaves,
     * placed under their owning user when one claims them.
     */
    private HierarchicalContainer tableContainer;
    private TreeTable extensionTable;
    private ExtensionListener extensionListener;
    private UserListener userListener;
    private ExtensionNameListener extensionNameListener;
    private UserNameListener userNameListener;
    /**
     * True when the edited group is the all-extensions group. Every member checkbox is then shown
     * checked and locked, whatever the group's stored lists say.
     */
    private boolean isAllExtGroup;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        // This must run after super.startup, since extGroup is read here and every cell generator
        // below depends on it.
        isAllExtGroup = extGroup.getId().equals(AsteriskExtensionGroupConfiguration.allExtensionGroupConfigId);

        coreSession = rootUI.getCoreSession();

        Label title = new Label(rootUI.__(I18N_KEY_TITLE));
        title.addStyleName("h2");
        components.add(title);

        extensionListener = new ExtensionListener();
        userListener = new UserListener();
        extensionNameListener = new ExtensionNameListener();
        userNameListener = new UserNameListener();

        VerticalLayout extensionSelectionLayout = new VerticalLayout();
        extensionSelectionLayout.setWidth("100%");
        extensionSelectionLayout.setHeight(null);
        components.add(extensionSelectionLayout);

        HorizontalLayout extensionHeaderLayout = new HorizontalLayout();
        extensionHeaderLayout.setSpacing(true);
        extensionSelectionLayout.addComponent(extensionHeaderLayout);
        extensionSelectionLayout.setComponentAlignment(extensionHeaderLayout, Alignment.MIDDLE_RIGHT);

        // The generated columns read their state from extGroup on every render, so the container
        // only stores the name and type texts.
        tableContainer = new HierarchicalContainer();
        extensionTable = new TreeTable(null, tableContainer);
        extensionTable.setSizeFull();
        extensionTable.setImmediate(true);

        // The table is sorted by the display name, which is the text built by
        // getExtensionTableItemDisplayName.
        extensionTable.setSortContainerPropertyId("name");

        extensionTable.addContainerProperty("name", String.class, "", rootUI.__(NAME_LABEL), null, null);
        extensionTable.addContainerProperty("type", String.class, "", rootUI.__(TYPE_LABEL), null, null);

        // Builds a checkbox for each row. For an extension it reflects direct membership, and for
        // a user it reflects user membership. The initial setValue runs before the listener is
        // attached, so rendering alone never changes the group.
        extensionTable.addGeneratedColumn("member", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 6222591904254682954L;

            @Override
            public Object generateCell(Table source, final Object itemId, Object columnId) {
                final CheckBox result = new CheckBox();
                if (itemId instanceof AsteriskExtensionConfiguration) {
                    final AsteriskExtensionConfiguration ext = (AsteriskExtensionConfiguration) itemId;
                    result.setValue(extGroup.getExtensions().contains(ext));
                    result.addValueChangeListener(new Property.ValueChangeListener() {
                        private static final long serialVersionUID = -5260354298715456432L;

                        @Override
                        public void valueChange(Property.ValueChangeEvent event) {
                            // The locked cases below call setEnabled(false) before setValue(true).
                            // That value change still fires this listener, and this guard stops it
                            // from adding the extension or user to the group.
                            if (!result.isEnabled()) {
                                return;
                            }
                            if (result.getValue()) {
                                extGroup.addExtension(ext);
                            } else {
                                extGroup.removeExtension(ext);
                            }
                        }
                    });
                    // Extensions of a user who is a member are members too and cannot be toggled
                    if (tableContainer.getParent(ext) != null) {
                        // Only addUser sets parents, so a parent is always a UserConfiguration.
                        UserConfiguration user = (UserConfiguration) tableContainer.getParent(ext);
                        if (extGroup.getUsers().contains(user)) {
                            result.setEnabled(false);
                            result.setValue(true);
                        }
                    }
                } else if (itemId instanceof UserConfiguration) {
                    final UserConfiguration user = (UserConfiguration) itemId;
                    result.setValue(extGroup.getUsers().contains(user));

                    result.addValueChangeListener(new Property.ValueChangeListener() {
                        private static final long serialVersionUID = -8853422977819007744L;

                        @Override
                        public void valueChange(Property.ValueChangeEvent event) {
                            if (!result.isEnabled()) {
                                return;
                            }
                            if (result.getValue()) {
                                extGroup.addUser(user);
                            } else {
                                extGroup.removeUser(user);
                            }
                            // Regenerates every cell so the user's child extensions pick up the
                            // new state. When the user is checked, they become checked and
                            // disabled. When unchecked, they go back to their own membership and
                            // are enabled again.
                            extensionTable.refreshRowCache();
                        }
                    });
                }
                // Applied after the per-type logic, so it overrides both the extension lock and
                // the user state. The disabled-first order again keeps the listener from writing
                // to the group.
                if (isAllExtGroup) {
                    result.setEnabled(false);
                    result.setValue(true);
                }
                return result;
            }
        });
        // Only user rows get a viewer checkbox, and extension rows show an empty cell. In a public
        // group every user counts as a viewer, so the box is shown checked and cannot be changed
        // until the flag is cleared.
        this.extensionTable.addGeneratedColumn("viewer", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 7708660372171557685L;

            @Override
            public Object generateCell(Table source, final Object itemId, Object columnId) {
                if (itemId instanceof UserConfiguration) {
                    final UserConfiguration user = (UserConfiguration) itemId;
                    final CheckBox result = new CheckBox();
                    result.setValue(extGroup.isPublicGroup() || extGroup.getViewers().contains(user));
                    result.setEnabled(!extGroup.isPublicGroup());
                    result.addValueChangeListener(new Property.ValueChangeListener() {
                        private static final long serialVersionUID = 1036625155226237090L;

                        @Override
                        public void valueChange(Property.ValueChangeEvent event) {
                            if (result.getValue()) {
                                extGroup.addViewer(user);
                            } else {
                                extGroup.removeViewer(user);
                            }
                        }
                    });
                    return result;
                }
                // Returning null leaves the cell blank for extension rows.
                return null;
            }
        });
        // Editor rights are per user only. Unlike the viewer column, this column ignores the
        // publicGroup flag.
        this.extensionTable.addGeneratedColumn("editor", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 5211902185700018363L;

            @Override
            public Object generateCell(Table source, final Object itemId, Object columnId) {
                if (itemId instanceof UserConfiguration) {
                    final UserConfiguration user = (UserConfiguration) itemId;
                    final CheckBox result = new CheckBox();
                    result.setValue(extGroup.getEditors().contains(user));
                    result.addValueChangeListener(new Property.ValueChangeListener() {
                        private static final long serialVersionUID = -5601661339719058931L;

                        @Override
                        public void valueChange(Property.ValueChangeEvent event) {
                            if (result.getValue()) {
                                extGroup.addEditor(user);
                            } else {
                                extGroup.removeEditor(user);
                            }
                        }
                    });
                    return result;
                }
                return null;
            }
        });

        // Headers are matched by position to the visible columns, in the order the columns were
        // added: name, type, member, viewer, editor.
        extensionTable.setColumnHeaders(new String[] { rootUI.__(NAME_LABEL), rootUI.__(TYPE_LABEL),
                rootUI.__(I18N_KEY_MEMBER), rootUI.__(I18N_KEY_VIEWER), rootUI.__(I18N_KEY_EDITOR) });

        extensionSelectionLayout.addComponent(extensionTable);

        // Extensions are added before users because addUser calls setParent on extension rows, and
        // those rows must already exist in the container for the tree links to form.
        for (AsteriskExtensionConfiguration extension : session.getConfigurationModel().getExtensions()) {
            addExtension(extension);
        }
        session.getConfigurationModel().addCollectionChangeListener("extension", extensionListener);

        for (UserConfiguration user : coreSession.getConfigModel().getUsers()) {
            addUser(user);
        }
        // The collection listener is registered after the initial fill, so the startup loops are
        // not duplicated by events.
        coreSession.getConfigModel().addCollectionChangeListener("user", userListener);

        extGroup.addPropertyChangeListener("publicGroup", this);

        // Sorting once after both loops orders the initial rows. Later additions re-sort inside
        // the listeners.
        extensionTable.sort();
    }

    @Override
    public void shutdown(ComponentContext context) {
        super.shutdown(context);

        // The collection listeners are removed before the per-item loops, so no item can be added
        // between the loop and the detach and keep its name listener.
        extGroup.removePropertyChangeListener("publicGroup", this);

        session.getConfigurationModel().removeCollectionChangeListener("extension", extensionListener);
        for (AsteriskExtensionConfiguration extension : session.getConfigurationModel().getExtensions()) {
            extension.removePropertyChangeListener("displayName", extensionNameListener);
            extension.removePropertyChangeListener("extension", extensionNameListener);
        }

        coreSession.getConfigModel().removeCollectionChangeListener("user", userListener);
        for (UserConfiguration user : coreSession.getConfigModel().getUsers()) {
            user.removePropertyChangeListener("username", userNameListener);
        }
    }

    public int getSortOrder() {
        return 10;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the viewer column depends on publicGroup, but the whole row cache is refreshed so
        // those cells are regenerated.
        if (event.getPropertyName().equals("publicGroup")) {
            this.extensionTable.refreshRowCache();
        }
    }

    /**
     * Users show their username. Any other object is cast to an extension and shown as display
     * name followed by the number in angle brackets; for example, display name Reception with
     * extension 200 gives "Reception <200>".
     */
    private String getExtensionTableItemDisplayName(ModelObject object) {
        logger.debug("Getting display name: {}", object);
        if (object instanceof UserConfiguration) {
            UserConfiguration user = (UserConfiguration) object;
            return user.getUsername();
        } else {
            AsteriskExtensionConfiguration extension = (AsteriskExtensionConfiguration) object;
            return extension.getDisplayName() + " <" + extension.getExtension() + ">";
        }
    }

    private void addUser(UserConfiguration user) {
        logger.debug("Adding user {}", user);
        // The name listener is attached before the row exists, and UserNameListener's null-item
        // check covers any event in between.
        user.addPropertyChangeListener("username", userNameListener);
        Item item = tableContainer.addItem(user);
        item.getItemProperty("name").setValue(getExtensionTableItemDisplayName(user));
        item.getItemProperty("type").setValue(rootUI.__(USER_LABEL));
        // Each extension from the user's extension collection is moved under this user, so its
        // member checkbox can follow the user's membership.
        for (AsteriskExtensionConfiguration ext : AsteriskAdminUtils.loadUserExtensionCollection(user)) {
            tableContainer.setParent(ext, user);
        }
    }

    private void removeUser(UserConfiguration user) {
        logger.debug("Removing user {}", user);
        user.removePropertyChangeListener("username", userNameListener);
        // Removes the row for this user. Rows for users still present keep their positions.
        tableContainer.removeItem(user);
    }

    private void addExtension(AsteriskExtensionConfiguration extension) {
        logger.debug("Adding extension {}", extension);
        extension.addPropertyChangeListener("displayName", extensionNameListener);
        extension.addPropertyChangeListener("extension", extensionNameListener);
        Item item = tableContainer.addItem(extension);
        // Extensions are leaves, so the tree shows no expand control on them.
        tableContainer.setChildrenAllowed(extension, false);
        item.getItemProperty("name").setValue(getExtensionTableItemDisplayName(extension));
        item.getItemProperty("type").setValue(rootUI.__(EXTENSION_LABEL));
    }

    private void removeExtension(AsteriskExtensionConfiguration extension) {
        logger.debug("Removing extension {}", extension);
        extension.removePropertyChangeListener("displayName", extensionNameListener);
        extension.removePropertyChangeListener("extension", extensionNameListener);
        // Detaches both name listeners before dropping the row, matching the two properties
        // registered in addExtension.
        tableContainer.removeItem(extension);
    }

    /**
     * Keeps extension rows in step with the extension collection of the configuration model. Any
     * event type other than ADD is treated as a removal.
     */
    private class ExtensionListener implements CollectionChangeListener {
        @Override
        public void collectionChange(final CollectionChangeEvent event) {
            // Collection events can come from outside this UI's request thread. The table is
            // changed and re-sorted inside access, and new rows would otherwise appear unsorted.
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {
                        addExtension((AsteriskExtensionConfiguration) event.getValue());
                        extensionTable.sort();
                    } else {
                        // Removal needs no re-sort, because the remaining rows stay in order.
                        removeExtension((AsteriskExtensionConfiguration) event.getValue());
                    }
                }
            });
        }
    }

    /**
     * Keeps user rows in step with the user collection of the core model. As with extensions, any
     * non-ADD event removes the row.
     */
    private class UserListener implements CollectionChangeListener {
        @Override
        public void collectionChange(final CollectionChangeEvent event) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    if (event.getType() == CollectionChangeEvent.Type.ADD) {
                        // A user added later only gets parent links to extensions that are already
                        // rows in the table.
                        addUser((UserConfiguration) event.getValue());
                        extensionTable.sort();
                    } else {
                        removeUser((UserConfiguration) event.getValue());
                    }
                }
            });
        }
    }

    /**
     * Rebuilds an extension row's name when its displayName or extension number changes, since
     * both appear in the shown text.
     */
    private class ExtensionNameListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    Item item = extensionTable.getItem(event.getSource());
                    // The row may already have been removed by the time this runs, so a missing
                    // item is ignored.
                    if (item == null) {
                        return;
                    }
                    AsteriskExtensionConfiguration extension = (AsteriskExtensionConfiguration) event.getSource();
                    // The table is not re-sorted here, so a renamed row keeps its place until the
                    // next sort.
                    item.getItemProperty("name").setValue(getExtensionTableItemDisplayName(extension));
                }
            });
        }
    }

    /**
     * Rebuilds a user row's name when the username changes.
     */
    private class UserNameListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    Item item = extensionTable.getItem(event.getSource());
                    // The row may already have been removed by the time this runs, and then there
                    // is nothing to update.
                    if (item == null) {
                        return;
                    }
                    UserConfiguration user = (UserConfiguration) event.getSource();
                    // Only the name cell changes here. The member, viewer and editor cells are
                    // left as they were.
                    item.getItemProperty("name").setValue(getExtensionTableItemDisplayName(user));
                }
            });
        }
    }
}
