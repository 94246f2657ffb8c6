/*
 * Lists core servers in a table and lets the signed-in administrator add, edit and delete them.
 * Rows are limited to the servers that administrator manages, unless the administrator is a super
 * user. Adding opens a modal dialog whose field group writes the name and slug into a blank
 * server. Its commit handler then sends an add request, and once the new server appears in the
 * configuration model it closes the dialog, activates the server and opens its properties view.
 * The constructor registers listeners that re-run the row filter when the administrator's managed
 * servers or super-user flag change, and detach removes them.
 */
package com.evleren.panel.admin.ui.server;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerDeleteRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServerListComposite extends ModelCollectionTable<CoreServerInstance> {

    private static final long serialVersionUID = 6125472700993251919L;
    
    /**
     * Keys passed to rootUI.__ to fetch the add dialog's title, field captions, descriptions,
     * validation messages and button caption.
     */
    private static final String I18N_KEY_TITLE = "com.evleren.panel.admin.core_server.new_title";
    private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_ServerNameLabel";
    private static final String I18N_KEY_NAME_DESC = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_ServerNameDescriptionLabel";
    private static final String I18N_KEY_NAME_REQUIRED_ERROR = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_ServerNameRequiredMessage";
    private static final String I18N_KEY_SLUG_LABEL = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueKeyLabel";
    private static final String I18N_KEY_SLUG_DESC = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueKeyDescriptionLabel";
    private static final String I18N_KEY_SLUG_REQUIRED_ERROR = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueKeyRequiredMessage";
    private static final String I18N_KEY_SLUG_TAKEN = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueNameTakenMessage";
    private static final String I18N_KEY_INVALID_SLUG = "com_evleren_panel_admin_ui_server_CoreServerPropertiesComposite_UniqueNameInvalidMessage";
    private static final String I18N_KEY_CREATE_CAPTION = "com.evleren.panel.admin.core_server.new_button";
    
    /**
     * Modal window for creating a server. It registers itself as its own field group's commit
     * handler, so a successful commit from the create button leads straight into postCommit, which
     * sends the add request.
     */
    private class NewDialog extends Window implements FieldGroup.CommitHandler {

        private static final long serialVersionUID = -4932705797172317574L;

        /**
         * Rejects a slug already used by a different server in the configuration model. The
         * dialog's own coreServer is exempt, so matching it still passes. On failure the field
         * shows the slug-taken message fetched in the constructor.
         */
        private class SlugValidator extends AbstractValidator<String> {

            private static final long serialVersionUID = 1L;

            public SlugValidator() {
                super(rootUI.__(I18N_KEY_SLUG_TAKEN));
            }

            /**
             * Looks the value up through the slug index of the configuration model's server
             * collection. Example: entering web-1 while another server already has slug web-1
             * yields false. If no server has it, the lookup gives null and the value passes.
             */
            @Override
            public boolean isValidValue(final String value) {

                // look up a server already using this slug
                final CoreServerInstance checkServer = rootUI.getConfigurationModel().getCoreServerInstances()
                        .get("slug", value);

                // the slug is taken if another server uses it
                if ((checkServer != null) && (!checkServer.equals(coreServer))) {

                    return false;
                }

                return true;
            }

            @Override
            public Class<String> getType() {

                return String.class;
            }
        }

        /**
         * The bean the field group writes into on commit. The slug validator compares against it,
         * and its id is later matched against the configuration model to find the stored server.
         */
        private final CoreServerInstance coreServer;

        private final ValidatingForm rootLayout;
        /**
         * Wraps coreServer in a BeanItem, so a successful commit copies the field values into that
         * object.
         */
        private final FieldGroup fieldGroup;

        private final TextField serverNameField = new TextField();
        private final TextField slugField = new TextField();

        public NewDialog() {

            super();

            this.center();
            this.setModal(true);
            this.setSizeUndefined();
            this.setResizable(false);
            this.setCaption(rootUI.__(I18N_KEY_TITLE));

            coreServer = new CoreServerInstance("", "", "", ""); //Create "uninitialized" server object based on custom required constructor

            fieldGroup = new FieldGroup();
            fieldGroup.setItemDataSource(new BeanItem<CoreServerInstance>(coreServer));

            rootLayout = new ValidatingForm();
            rootLayout.setFieldGroup(fieldGroup);
            rootLayout.setSizeUndefined();
            rootLayout.setMargin(true);
            this.setContent(rootLayout);

            // add name
            serverNameField.setCaption(rootUI.__(I18N_KEY_NAME_LABEL));
            serverNameField.setDescription(rootUI.__(I18N_KEY_NAME_DESC));
            serverNameField.setRequired(true);
            serverNameField.setRequiredError(rootUI.__(I18N_KEY_NAME_REQUIRED_ERROR));
            serverNameField.setValue("");

            rootLayout.addComponent(serverNameField);

            // add unique name
            slugField.setCaption(rootUI.__(I18N_KEY_SLUG_LABEL));
            slugField.setDescription(rootUI.__(I18N_KEY_SLUG_DESC));
            slugField.setRequired(true);
            slugField.setRequiredError(rootUI.__(I18N_KEY_SLUG_REQUIRED_ERROR));
            // The whole slug must consist of digits, ASCII letters, hyphens and underscores:
            // my_server-2 passes, while my server fails on the space. Uniqueness is checked
            // separately by the validator added next.
            slugField.addValidator(new RegexpValidator("[0-9a-zA-Z\\-_]+", rootUI.__(I18N_KEY_INVALID_SLUG)));
            slugField.addValidator(new SlugValidator());
            slugField.setEnabled(true);
            slugField.setValue("");

            rootLayout.addComponent(slugField);

           // add create button
            final Button createButton = new Button();
            createButton.setCaption(rootUI.__(I18N_KEY_CREATE_CAPTION));
            createButton.addClickListener(new Button.ClickListener() {

                private static final long serialVersionUID = -9080814675444776684L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {

                    try {

                        // Commit validates every bound field and throws a CommitException if any
                        // fails or a commit handler throws. In that case no request is sent and
                        // the dialog stays open. On success the values are in coreServer and
                        // postCommit has already run.
                        fieldGroup.commit();

                    } catch (final FieldGroup.CommitException e) {

                        // The failure is only logged here; no error dialog is opened for it.
                        logger.error("Exception attempting to create new core server: ", e);
                    }
                }
            });

            rootLayout.addComponent(createButton);
            rootLayout.setComponentAlignment(createButton, Alignment.BOTTOM_RIGHT);

            // bind fields
            fieldGroup.bind(serverNameField, "name");
            fieldGroup.bind(slugField, "slug");

            // Without this registration a successful commit would only update coreServer and never
            // send the add request.
            fieldGroup.addCommitHandler(this);
        }

        @Override
        public void preCommit(final FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {

            // no events
        }

        /**
         * Runs after the field values are in coreServer, so the request carries the entered name
         * and slug. It returns as soon as the request is sent, and the dialog stays open until the
         * callback closes it.
         */
        @Override
        public void postCommit(final FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {

            // send add request
            rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.server.core.manager",
                    new CoreServerAddRequest(coreServer), new RequestClient.Callback() {

                        @Override
                        public void onSuccess(final Reply reply) {

                            // A successful reply is not enough on its own. The dialog is closed
                            // only once the new server can be found by id in the configuration
                            // model, because activation fetches it from that collection. If it is
                            // already there, the work happens at once; otherwise a listener waits
                            // for it.
                            if (rootUI.getConfigurationModel().getCoreServerInstances()
                                    .containsIndex("id", coreServer.getId())) {

                                // access locks the session before the window and main
                                // composite are touched.
                                rootUI.access(new Runnable() {

                                    @Override
                                    public void run() {

                                        NewDialog.this.close();

                                        // activate core server
                                        final MainComposite mainComposite = rootUI.getMainComposite();
                                        mainComposite.activateCoreServerInstance(rootUI.getConfigurationModel()
                                                .getCoreServerInstances().get("id", coreServer.getId()), false);

                                        // open properties
                                        mainComposite
                                                .openContentComposite(new CoreServerPropertiesComposite(rootUI));
                                    }
                                });

                            } else {

                                // wait until the new server shows up in the configuration model
                                rootUI.getConfigurationModel().addCollectionChangeListener("coreServerInstance",
                                        new CollectionChangeListener() {

                                            @Override
                                            public void collectionChange(final CollectionChangeEvent event) {

                                                // Only additions are examined, and only one whose id
                                                // equals coreServer's id triggers the close. Other
                                                // servers added in the meantime are ignored.
                                                if (event.getType() == CollectionChangeEvent.Type.ADD) {

                                                    final CoreServerInstance coreServerInstance = (CoreServerInstance) event
                                                            .getValue();
                                                    if (coreServerInstance.getId().equals(coreServer.getId())) {

                                                        // The listener removes itself on its match, so the
                                                        // close and activation happen once and the listener
                                                        // is not left on the configuration model.
                                                        rootUI.getConfigurationModel()
                                                                .removeCollectionChangeListener("coreServerInstance",
                                                                        this);

                                                        // Same steps as the branch where the server was
                                                        // already present, run under the session lock.
                                                        rootUI.access(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                NewDialog.this.close();
                                                                final MainComposite mainComposite = rootUI.getMainComposite();

                                                                // activate core server
                                                                mainComposite.activateCoreServerInstance(rootUI
                                                                        .getConfigurationModel()
                                                                        .getCoreServerInstances()
                                                                        .get("id", coreServer.getId()), false);

                                                                // open properties
                                                                mainComposite
                                                                        .openContentComposite(new CoreServerPropertiesComposite(
                                                                                rootUI));
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                            }

                        }

                        @Override
                        public void onException(final Exception e) {

                            // Logs the failure and shows an error dialog that includes the
                            // exception message. The new-server dialog is left open.
                            rootUI.access(new Runnable() {

                                @Override
                                public void run() {

                                    logger.error("Exception creating new core server: ", e);

                                    rootUI.openErrorDialog("There was a problem creating the core server: "
                                            + e.getMessage(), e);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Shared by the dialog, its callbacks and the delete callback.
     */
    private static Logger logger = LoggerFactory.getLogger(CoreServerListComposite.class);
    
    /*
     * Handle administrator editing
     */
    private class AdministratorManagedServerListener implements CollectionChangeListener {

        /**
         * Fires on any change to the administrator's managedCoreServerInstance collection. The
         * filter reads the Administrator at evaluation time, so re-applying the same filter
         * instance is enough. The work runs through rootUI.access, so the container changes under
         * the session lock.
         */
        @Override
        public void collectionChange(final CollectionChangeEvent event) {

            rootUI.access(new Runnable() {

                @Override
                public void run() {

                    // re-apply the filter so the rows are evaluated again
                    getDataSource().removeContainerFilter(administrationFilter);
                    getDataSource().addContainerFilter(administrationFilter);
                }
            });
        }
    }
    
    /*
     * Handle "becoming a super user"
     */
    private class AdministratorSuperUserListener implements PropertyChangeListener {

        /**
         * Fires when the superUser property changes. Granting it lets every row through on the
         * next evaluation, and revoking it narrows the table back to managed servers.
         */
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {

            rootUI.access(new Runnable() {

                @Override
                public void run() {

                    // re-apply the filter so the rows are evaluated again
                    getDataSource().removeContainerFilter(administrationFilter);
                    getDataSource().addContainerFilter(administrationFilter);
                }
            });
        }
    }

    /*
     * Shows only the core servers the administrator manages, or all of them for a super user
     */
    private class AdministrationFilter implements Container.Filter {

        private static final long serialVersionUID = 1L;

        private final Administrator administrator;

        public AdministrationFilter(final Administrator administrator) {

            super();

            this.administrator = administrator;
        }

        @Override
        public boolean appliesToProperty(final Object propertyId) {

            return true;
        }

        /**
         * BeanItemContainer uses each bean as its item id, which is why itemId can be cast to
         * CoreServerInstance. Example: a non-super user who manages only server A sees A, while
         * server B fails the contains check and is hidden. A super user skips the check and sees
         * both.
         */
        @Override
        public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException {

            // refuse unless we pass filter
            if (!(administrator.isSuperUser())) {

                if (!(administrator.getManagedCoreServerInstances().contains((CoreServerInstance) itemId))) {

                    return false;
                }
            }

            return true;
        }
    }

    private final AdministrationFilter administrationFilter;
    /**
     * Kept in fields so detach can remove exactly the instances registered in the constructor.
     */
    private AdministratorManagedServerListener administratorManagedServerListener;
    private AdministratorSuperUserListener administratorSuperUserListener;

    private final AdministrationRootUI rootUI;

    public CoreServerListComposite(final AdministrationRootUI rootUI) {

        // The container starts with every server in the configuration model; the filter added
        // below narrows what is shown. The model, the coreServerInstance collection name and the
        // collection itself go to the superclass.
        super(rootUI, rootUI.getMainComposite(), new BeanItemContainer<CoreServerInstance>(CoreServerInstance.class,
                rootUI.getConfigurationModel().getCoreServerInstances().values()), rootUI.getConfigurationModel(),
                "coreServerInstance", rootUI.getConfigurationModel().getCoreServerInstances(), null);
        this.rootUI = rootUI;

        //Show only the servers the current administrator may see
        administrationFilter = new AdministrationFilter(rootUI.getCurrentUser());
        // Added right after construction, so rows outside the administrator's scope are hidden
        // from the start.
        getDataSource().addContainerFilter(administrationFilter);
        
        //Register listeners for user changes that should result in rebuilding the dataset
        administratorManagedServerListener = new AdministratorManagedServerListener();
        administratorSuperUserListener = new AdministratorSuperUserListener();
        // Both listeners are attached to the current user object and must be removed in detach
        // with the same instances.
        rootUI.getCurrentUser().addCollectionChangeListener("managedCoreServerInstance",
                administratorManagedServerListener);
        rootUI.getCurrentUser().addPropertyChangeListener("superUser",
                administratorSuperUserListener);
    }
    
    @Override
    public void detach() {
        // After the superclass detaches, the listeners on the current user are removed, so a
        // detached table is no longer re-filtered on user changes or kept reachable through them.
        super.detach();
        ((AdministrationRootUI) this.application).getCurrentUser().removeCollectionChangeListener("managedCoreServerInstance", this.administratorManagedServerListener);
        ((AdministrationRootUI) this.application).getCurrentUser().removePropertyChangeListener("superUser", this.administratorSuperUserListener);
    }

    /**
     * Three columns: name and slug with string filters, and deployed with a boolean filter. Labels
     * are fetched through the application field cast to AdministrationRootUI.
     */
    @Override
    protected ModelCollectionTableProperty[] generateVisibleProperies() {

        final AdministrationRootUI app = (AdministrationRootUI) application;

        return new ModelCollectionTableProperty[]

        //@formatter:off
         {
             new ModelCollectionTableProperty("name",
                      app.__("com_evleren_panel_admin_ui_server_CoreServerListComposite_NameLabel"),
                      true,
                      ModelCollectionTableProperty.FilterType.STRING),
                      
              new ModelCollectionTableProperty("slug",
                      app.__("com_evleren_panel_admin_ui_server_CoreServerListComposite_UniqueNameLabel"),
                      true,
                      ModelCollectionTableProperty.FilterType.STRING), 

              new ModelCollectionTableProperty("deployed",
                       app.__("com_evleren_panel_admin_ui_server_CoreServerListComposite_RunningLabel"),
                       true,
                       ModelCollectionTableProperty.FilterType.BOOLEAN)
         };
         //@formatter:on

    }

    @Override
    protected boolean allowAdd() {

        return true;
    }

    @Override
    protected boolean allowEdit() {

        return true;
    }

    @Override
    protected boolean allowDelete() {

        return true;
    }
    
    /**
     * Each add builds a fresh dialog with its own blank server object, so an abandoned dialog
     * leaves no state behind in this table.
     */
    @Override
    protected void performAdd(){

        NewDialog newDialog = new NewDialog();
        this.rootUI.addWindow(newDialog);
    }

    /**
     * The properties composite reads rootUI.getActiveCoreServer() in its constructor, so it is
     * created only after activateCoreServerInstance has run for the chosen server.
     */
    @Override
    protected void performEdit(final CoreServerInstance server) {

        // edit core server
        final MainComposite mainComposite = (MainComposite) this.mainComposite;
        mainComposite.activateCoreServerInstance(server, false);

        // open properties
        mainComposite.openContentComposite(new CoreServerPropertiesComposite(rootUI));
    }

    /**
     * Sends the whole selection in one request. Nothing is removed from the table here on success.
     * A failure is logged and shown in an error dialog under the session lock.
     */
    @Override
    protected void performDelete(final Set<CoreServerInstance> selectedObjects) {

        rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.server"
                , new CoreServerDeleteRequest(selectedObjects)

                , new RequestClient.Callback() {

                    @Override
                    public void onSuccess(final Reply reply) {

                        // nothing to do on success
                    }

                    @Override
                    public void onException(final Exception e) {

                        rootUI.access(new Runnable() {

                            @Override
                            public void run() {

                                logger.error("Failed to send core server delete request", e);

                                rootUI.openErrorDialog("Failed to send core server delete request", e);
                            }
                        });
                    }
                });
    }
}
