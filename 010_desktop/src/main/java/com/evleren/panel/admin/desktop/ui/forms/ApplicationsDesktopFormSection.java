/*
 * Form section that lists the desktop's binary launch configurations in a multi-select table and
 * lets the user add, edit and delete them. On startup it lays out the table and its actions, then
 * registers with the desktop model module. When the model arrives, the section fills the container
 * and subscribes to changes of the "binary" collection. Each listed config also gets a property
 * listener, so edits refresh single cells. Container changes from these callbacks go through
 * rootUI.access. Deletions are confirmed in a dialog and sent as one remove request per config to
 * the active core server; the table only changes when the model reports the removal.
 */
package com.evleren.panel.admin.desktop.ui.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.desktop.module.DesktopModelAdminModule;
import com.evleren.panel.admin.desktop.ui.service.DesktopFormSection;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.desktop.model.BinaryLaunchConfig;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.request.BinaryLaunchConfigRemoveRequest;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.vaadin.ui.KeyAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationsDesktopFormSection extends DesktopFormSection implements FieldGroup.CommitHandler, ModelClient.ModelListener, CollectionChangeListener, PropertyChangeListener, KeyAction.KeyActionListener{

	private static final long serialVersionUID = -26915078766448840L;
    private final static Logger logger = LoggerFactory.getLogger(ApplicationsDesktopFormSection.class);
    
    private static final String I18N_KEY_DELETE_CONFIRM = "com.evleren.panel.admin.desktop.delete.confirm";
	private static final String I18N_KEY_ACTIONS = "com.evleren.panel.admin.desktop.actions";
	private static final String I18N_KEY_DELETE_SELECTED = "com.evleren.panel.admin.desktop.delete_selected";
	private static final String I18N_KEY_ADD = "com.evleren.panel.admin.desktop.add";
	private static final String I18N_KEY_DELETE = "com.evleren.panel.admin.desktop.delete";
	private static final String I18N_KEY_EDIT = "com.evleren.panel.admin.desktop.edit";
	private static final String I18N_KEY_APPLICATION_PATH = "com.evleren.panel.admin.desktop.application.path";
	private static final String I18N_KEY_APPLICATION_NAME = "com.evleren.panel.admin.desktop.application.name";
	private static final String I18N_KEY_APPLICATIONS = "com.evleren.panel.admin.desktop.applications";
	private static final String I18N_KEY_APPLICATIONS_DESCRIPTION = "com.evleren.panel.admin.desktop.applications.description";


    private DesktopModelAdminModule module;
    private DesktopConfigModel model;

    /**
     * Multi-select is switched on below, so getValue returns a Set of the selected item ids; the
     * delete handlers cast it to that.
     */
    final Table appTable = new Table();
    /**
     * Items are keyed by the BinaryLaunchConfig objects themselves, so a config can be removed by
     * reference and propertyChange can find a row from the event source.
     */
    private final BeanItemContainer<BinaryLaunchConfig> data = new BeanItemContainer<BinaryLaunchConfig>(BinaryLaunchConfig.class);

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        /*
         * Applications
         */
        Label applicationsLable = new Label(rootUI.__(I18N_KEY_APPLICATIONS));
        applicationsLable.addStyleName("h2");
        components.add(applicationsLable);

        VerticalLayout tableLayout = new VerticalLayout();
        tableLayout.setSizeUndefined();
        tableLayout.setWidth("100%");
        tableLayout.setSpacing(false);
        tableLayout.setMargin(false);
        components.add(tableLayout);

        HorizontalLayout actionLayout = new HorizontalLayout();
        actionLayout.setSizeUndefined();
        actionLayout.setSpacing(true);
        tableLayout.addComponent(actionLayout);
        tableLayout.setComponentAlignment(actionLayout, Alignment.MIDDLE_RIGHT);

        Button addButton = new Button(rootUI.__(I18N_KEY_ADD));
        addButton.addStyleName("link");
        addButton.setSizeUndefined();
        actionLayout.addComponent(addButton);
        actionLayout.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);
        addButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -8342777796152417079L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
            	// Adding does nothing until a model has arrived, because the edit window needs the
            	// model.
            	if (model != null) {
                	// A fresh random UUID gives the new entry an id, and its text fields start
                	// empty rather than null. The window gets true here, while edits of existing
                	// rows pass false.
                	BinaryLaunchConfig config = new BinaryLaunchConfig(UUID.randomUUID().toString());
                	config.setName("");
                	config.setPath("");
                	config.setArgumentFormatString("");
	                rootUI.addWindow(new DesktopApplicationEditWindow(rootUI, model, config, true));
            	}
            }
        });
        
        Label separatorLabel = new Label("|");
        separatorLabel.setSizeUndefined();
        actionLayout.addComponent(separatorLabel);
        actionLayout.setComponentAlignment(separatorLabel, Alignment.MIDDLE_CENTER);
        
        Button deleteButton = new Button(rootUI.__(I18N_KEY_DELETE_SELECTED));
        deleteButton.setSizeUndefined();
        deleteButton.addStyleName("link");
        actionLayout.addComponent(deleteButton);
        actionLayout.setComponentAlignment(deleteButton, Alignment.MIDDLE_LEFT);
        deleteButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -8342777796152417079L;

            @SuppressWarnings("unchecked")
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // An empty selection returns early in delete, so clicking with no rows selected
                // opens no dialog.
                delete((Set<BinaryLaunchConfig>)appTable.getValue());
            }
        });
        
        
        // The description text carries a [%brand%] placeholder that is replaced with the branding
        // name.
        appTable.setDescription(rootUI.__(I18N_KEY_APPLICATIONS_DESCRIPTION).replace("[%brand%]", Branding.getName()));
        appTable.setWidth("100%");
        appTable.setHeight("200px");
        appTable.setSelectable(true);
        appTable.setImmediate(true);
        appTable.setMultiSelect(true);
        appTable.setContainerDataSource(data);
        appTable.addGeneratedColumn("actions", new ActionColumnGenerator());
        // "name" and "path" are bean properties of BinaryLaunchConfig, and "actions" is the
        // generated column added just above.
        appTable.setVisibleColumns(new Object[]{"name", "path", "actions"});
        appTable.setColumnHeaders(new String[]{rootUI.__(I18N_KEY_APPLICATION_NAME), rootUI.__(I18N_KEY_APPLICATION_PATH), rootUI.__(I18N_KEY_ACTIONS)});
        appTable.setColumnWidth("actions", 60);
        tableLayout.addComponent(appTable);
        tableLayout.setExpandRatio(appTable, 1);

       
        appTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void itemClick(ItemClickEvent event) {
                if (event.isDoubleClick()) {
                    // The window edits a copy, so changes made in it do not alter the object shown
                    // in the table.
                    BinaryLaunchConfig configCopy = (BinaryLaunchConfig) ((ModelObject)event.getItemId()).copy();
                    rootUI.addWindow(new DesktopApplicationEditWindow(rootUI, model, configCopy, false));
                }
            }
        });
        
       
        KeyAction deleteKeyAction = new KeyAction(KeyCode.DELETE);
        deleteKeyAction.addKeypressListener(this);
        deleteKeyAction.extend(appTable);
        // Stopping propagation and preventing the default keep the Delete key from acting outside
        // the table.
        deleteKeyAction.setStopPropagation(true);
        deleteKeyAction.setPreventDefault(true);
        
        // Registration comes last so the table exists before rows are added. If the module already
        // holds a model, modelAvailable runs within this call and fills the table.
        module = rootUI.getModule(DesktopModelAdminModule.class);
        if (module != null) {
            module.loadDesktopkModel(this);
        }
    }

	@Override
	public void shutdown(ComponentContext context) {

		// Unregistering makes the module call modelUnavailable while a model is cached, which
		// detaches this section from the model and its configs.
		if (module != null) {
			module.unloadDesktopModel(this);
		}
	}

	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {}

	@Override
	public int getSortOrder() {
		return 20;
	}

	@Override
	public void modelAvailable(String key, Model model) {
		// The field must be set before the loop and the subscription below, since both go through
		// it.
		this.model = (DesktopConfigModel)model;

		for (BinaryLaunchConfig config : this.model.getBinarys()) {
			addBinaryLaunchConfig(config);
		}

		// From here on, additions and removals in the model reach collectionChange instead of
		// being read in bulk.
		this.model.addCollectionChangeListener("binary", this);
	}

	@Override
	public void modelUnavailable(String key, Model model) {

		// The listener is removed from the cached field, while rows are removed using the binaries
		// of the model passed in.
		this.model.removeCollectionChangeListener("binary", this);
		for (BinaryLaunchConfig config : ((DesktopConfigModel)model).getBinarys()) {
			removeBinaryLaunchConfig(config);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// The event source is the config, which is also the item id, and the property name
				// is a bean property. The matching cell is therefore set to the new value.
				data.getContainerProperty(event.getSource(), event.getPropertyName()).setValue(event.getNewValue());
			}
		});

	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Any event type other than ADD is treated as a removal.
		BinaryLaunchConfig config = (BinaryLaunchConfig) event.getValue();
		if (event.getType() == CollectionChangeEvent.Type.ADD) {
			addBinaryLaunchConfig(config);
		} else {
			removeBinaryLaunchConfig(config);
		}
	}

	 /**
	  * Builds an edit link and a delete link for each row; both capture the row's item id, which
	  * is the config.
	  */
	 private class ActionColumnGenerator implements Table.ColumnGenerator {

        private static final long serialVersionUID = 7142286985453229976L;

        @Override
        public Object generateCell(Table source,  final Object itemId, Object columnId) {

            HorizontalLayout actionLayout = new HorizontalLayout();
            actionLayout.setSizeUndefined();
            actionLayout.setSpacing(true);

            Button editButton = new Button(rootUI.__(I18N_KEY_EDIT));
            editButton.setSizeUndefined();
            editButton.addStyleName("link");
            actionLayout.addComponent(editButton);
            editButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -5955448356059321810L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // As with double-click, the window gets a copy so the listed object is left as
                    // is.
                    BinaryLaunchConfig configCopy = (BinaryLaunchConfig) ((ModelObject)itemId).copy();
                    rootUI.addWindow(new DesktopApplicationEditWindow(rootUI, model, configCopy, false));
                }
            });

            Button deleteButton = new Button(rootUI.__(I18N_KEY_DELETE));
            deleteButton.setSizeUndefined();
            deleteButton.addStyleName("link");
            actionLayout.addComponent(deleteButton);
            deleteButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 895235914256632585L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Wraps the single row's config in a set so per-row deletion shares the
                    // confirm-and-send path with multi-selection.
                    delete(new HashSet<BinaryLaunchConfig>() {{add((BinaryLaunchConfig)itemId);}});
                }
            });

            return actionLayout;
        }
    }

	@SuppressWarnings("unchecked")
	@Override
	public void keyPressed(KeyAction.KeyActionEvent keyPressEvent) {

    	// The Delete key deletes the current selection the same way as the delete-selected link.
    	delete((Set<BinaryLaunchConfig>)appTable.getValue());
	}

    private void addBinaryLaunchConfig(final BinaryLaunchConfig config) {
    	rootUI.access(new Runnable() {
			@Override
			public void run() {
				// The container change is made inside access, while the listener registration
				// below runs immediately.
				data.addItem(config);
			}
		});

		config.addPropertyChangeListener(this);
    }

	private void removeBinaryLaunchConfig(final BinaryLaunchConfig config) {
		// The listener is detached first so no further cell updates arrive for a config whose row
		// is being removed.
		config.removePropertyChangeListener(this);
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				data.removeItem(config);
			}
		});

	}

	private void delete(final Set<BinaryLaunchConfig> configs) {
		// With nothing to delete, no dialog is shown.
		if (configs.isEmpty()) {
			return;
		}

		final ConfirmationDialog confDialog = new ConfirmationDialog(rootUI, rootUI.__(I18N_KEY_DELETE_CONFIRM));
		confDialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
			@Override
			public void accepted() {
				// Each config gets its own request, so one failure does not stop the rest, and
				// each failure raises its own error dialog.
				for (BinaryLaunchConfig config : configs) {
					BinaryLaunchConfigRemoveRequest request = new BinaryLaunchConfigRemoveRequest(config.getId());
					// The request target is the config-request prefix followed by the id of the
					// currently active core server.
					rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.desktop.config.request-"+rootUI.getActiveCoreServer().getId(), request, new RequestClient.Callback() {
						@Override
						public void onSuccess(Reply reply) {}

						@Override
						public void onException(final Exception e) {
		                    // The error is logged and shown inside access because the dialog is a
		                    // UI change.
		                    rootUI.access(new Runnable() {
								@Override
								public void run() {
				                    logger.error("Exception deleting binary launch configuration", e);
									rootUI.openErrorDialog("There was a problem deleting the application", e);
								}
							});
						}
					});
				}
			}
		});

		// The dialog is added inside access, as with the other UI changes in this class.
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				rootUI.addWindow(confDialog);
			}
		});
	}

}
