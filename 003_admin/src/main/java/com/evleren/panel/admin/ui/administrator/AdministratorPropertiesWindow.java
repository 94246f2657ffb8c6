/*
 * A modal Vaadin window that creates a new administrator or edits an existing one. It binds the
 * working Administrator to a buffered FieldGroup with user name, password and super-user fields,
 * and lists the configured core servers in a table whose checkbox column edits the administrator's
 * managed-server set directly. Listeners on the configuration model and on each server's "name"
 * keep the table current and close the editor if the edited administrator is removed. Saving, by
 * the button or Enter, commits the fields, sends an add or edit request and closes the window.
 * detach unregisters every listener.
 */
package com.evleren.panel.admin.ui.administrator;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.MethodProperty;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.admin.AdminAddRequest;
import com.evleren.panel.lib.admin.request.admin.AdminEditRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.IKeyHandlerListener;
import com.evleren.panel.lib.vaadin.KeyHandler;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministratorPropertiesWindow extends Window {
	
	/**
	 * Registered only when editing an existing administrator. It reacts to REMOVE events whose
	 * value equals the working administrator under Administrator.equals, and replaces the content
	 * with the administrator list.
	 */
	private class AdministratorCollectionChangeListener implements CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			if (event.getType() == CollectionChangeEvent.Type.REMOVE && administrator.equals(event.getValue())) {
				// UI.access runs the update with the session locked, so a model event raised on
				// another thread can still change components.
				mainComposite.getRootUI().access(new Runnable() {
					@Override
					public void run() {
						mainComposite.getRootUI().openNotification(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_EditingAdminRemovedNotification"));
						mainComposite.openContentComposite(new AdministratorListComposite(mainComposite));
					}
				});
			}
		}
	}
	
	/**
	 * Mirrors core server additions and removals into the table's container. It keeps the "name"
	 * listener attached exactly to the servers the table shows.
	 */
	private class CoreServerCollectionChangedListener implements CollectionChangeListener {
		@Override
		public void collectionChange(final CollectionChangeEvent event) {
            // The cast assumes every event for the "coreServerInstance" collection carries a
            // CoreServerInstance.
            final CoreServerInstance server = (CoreServerInstance)event.getValue();
            mainComposite.getRootUI().access(new Runnable() {
                @Override
                public void run() {
                    switch (event.getType()) {
                    case ADD:
                        coreServerListData.addBean(server);
                        server.addPropertyChangeListener("name", coreServerPropertyChangeListener);
                        break;
                    case REMOVE:
                        // Dropping a deleted server from the managed set keeps a later save from
                        // sending a reference to a server that no longer exists.
                        administrator.removeManagedCoreServerInstance(server);
                        server.removePropertyChangeListener("name", coreServerPropertyChangeListener);
                        coreServerListData.removeItem(server);
                        break;
                    default:
                        break;
                    }
                }
            });								
		}
	}
	
	/**
	 * BeanItemContainer properties do not notice changes made on the bean itself. This listener
	 * fires a value change on the matching MethodProperty so the table re-renders the renamed
	 * server.
	 */
	private class CoreServerPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
            mainComposite.getRootUI().access(new Runnable() {
                @Override
                public void run() {
                    // The container uses the beans themselves as item IDs, so the event source
                    // looks up its own row.
                    MethodProperty<?> prop = (MethodProperty<?>)coreServerListData.getItem(event.getSource()).getItemProperty(event.getPropertyName());
                    prop.fireValueChange();
                }
            });                 
		}
	}
	
	private MainComposite mainComposite;
	private AdministrationRootUI rootUI;
	
	private Administrator administrator;

	/**
	 * Rejects a user name already held by a different administrator. A match on the administrator
	 * being edited passes, so saving with an unchanged name still validates.
	 */
	private class UserNameValidator extends AbstractValidator<String> {
		
		private static final long serialVersionUID = 1L;
		
		public UserNameValidator() {
			super(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_UserNameAlreadyTakenMessage"));
		}
		
		@Override
		public boolean isValidValue(String  value) {
			// A null result means no administrator has this name, and the value is accepted.
			Administrator checkAdmin = rootUI.getConfigurationModel().getAdministrators().get("userName", value);
			if (checkAdmin != null) {
				if (!checkAdmin.equals(administrator)) {
					return false;
				}
			}
			return true;
		}
		
		public Class<String> getType() {return String.class;}

	}
	
	/**
	 * Chooses between an add and an edit request on submit, and decides whether the
	 * administrator-removed listener is registered.
	 */
	private boolean isNew = false;

	private ValidatingForm form;

	private FieldGroup fieldGroup;

	private BeanItemContainer<CoreServerInstance> coreServerListData;

	private AdministratorCollectionChangeListener administratorCollectionChangeListener;

	private CoreServerCollectionChangedListener coreServerCollectionChangedListener;

	private CoreServerPropertyChangeListener coreServerPropertyChangeListener;

	private static final String FIELD_WIDTH = "12em";

	private static Logger logger = LoggerFactory.getLogger(AdministratorPropertiesWindow.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * A null administrator opens the window in create mode. Otherwise the fields work on the
	 * object returned by copy().
	 */
	public AdministratorPropertiesWindow(Administrator administrator, final MainComposite mainComposite) {
		super(mainComposite.getRootUI().__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_AdministratorLabel"));
		
		this.mainComposite = mainComposite;
		rootUI = mainComposite.getRootUI();

		administratorCollectionChangeListener = new AdministratorCollectionChangeListener();
		coreServerCollectionChangedListener = new CoreServerCollectionChangedListener();
		coreServerPropertyChangeListener = new CoreServerPropertyChangeListener();
		
		isNew = administrator == null;

		if (!isNew) {
			this.administrator = (Administrator) administrator.copy();
			rootUI.getConfigurationModel().addCollectionChangeListener("administrator", administratorCollectionChangeListener);			
		} else {
			// A new administrator gets a random UUID string. Because it never matches the current
			// user's ID, the super-user checkbox stays enabled.
			this.administrator = new Administrator(UUID.randomUUID().toString(), "", "", false);
		}		
				
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setMargin(true);
		mainLayout.setSizeFull();
		setModal(true);
		setWidth("500px");
		setHeight("400px");
		center();
		
        BeanItem<Administrator> administratorBean = new BeanItem<Administrator>(this.administrator);
		
		// The container is seeded with the servers present now. Later additions and removals
		// arrive through the collection listener registered next.
		coreServerListData = new BeanItemContainer<CoreServerInstance>(CoreServerInstance.class, rootUI.getConfigurationModel().getCoreServerInstances().values());		
		rootUI.getConfigurationModel().addCollectionChangeListener("coreServerInstance", coreServerCollectionChangedListener);
		// Servers added later get this listener in the ADD branch. detach removes it from the
		// servers present at that time.
		for (CoreServerInstance coreServerInstance : rootUI.getConfigurationModel().getCoreServerInstances().values()) {
			coreServerInstance.addPropertyChangeListener("name", coreServerPropertyChangeListener);
		}
		
		// A FieldGroup is buffered by default, so field edits reach the bean only on commit(), and
		// validators run then.
		fieldGroup = new FieldGroup();
		fieldGroup.setItemDataSource(administratorBean);
		
		form = new ValidatingForm();
        mainLayout.addComponent(form);

		final TextField userNameField = new TextField();
        userNameField.setCaption(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_UserNameLabel"));
        userNameField.setDescription(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_UserNameDescriptionLabel"));
        userNameField.setRequired(true);
        userNameField.setRequiredError(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_UserNameRequiredMessage"));
        userNameField.setWidth(FIELD_WIDTH);
        // The validator's error message is the only feedback for a duplicate name; the required
        // error covers an empty name.
        userNameField.addValidator(new UserNameValidator());
		form.addComponent(userNameField);
		fieldGroup.bind(userNameField, "userName");
						
		final PasswordField passwordField = new PasswordField();
		passwordField.setCaption(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_PasswordLabel"));
		passwordField.setDescription(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_PasswordDescriptionLabel"));
		passwordField.setRequired(true);
		passwordField.setRequiredError(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_PasswordRequiredMessage"));
		passwordField.setWidth(FIELD_WIDTH);
		form.addComponent(passwordField);
		fieldGroup.bind(passwordField, "password");
		
		CheckBox superCheckBox = new CheckBox();
		superCheckBox.setCaption(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_SuperUserLabel"));
		superCheckBox.setDescription(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_SupterUserDescription"));
		// Editing your own account disables the super-user checkbox, so the current user cannot
		// change their own flag here.
		superCheckBox.setEnabled(!mainComposite.getRootUI().getCurrentUser().getId().equals(this.administrator.getId()));
		form.addComponent(superCheckBox);
		fieldGroup.bind(superCheckBox, "superUser");
		
		final Table serverListTable = new Table();
		serverListTable.setSizeFull();
		serverListTable.setSelectable(false);
		serverListTable.setImmediate(true);
		serverListTable.setColumnReorderingAllowed(true);    			
		serverListTable.setColumnCollapsingAllowed(false);
		serverListTable.setContainerDataSource(coreServerListData);
		mainLayout.addComponent(serverListTable);
		mainLayout.setExpandRatio(serverListTable, 1f);
		
		// Each row's checkbox starts from the managed set. Its changes go straight to the
		// administrator, bypassing the field group, so they take effect without commit() but are
		// only sent on submit.
		serverListTable.addGeneratedColumn("select", new Table.ColumnGenerator() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component generateCell(Table source, final Object itemId, Object columnId) {
				final CheckBox checkBox = new CheckBox();				
				checkBox.setImmediate(true);
				checkBox.setValue(administrator.getManagedCoreServerInstances().contains((CoreServerInstance)itemId));
				checkBox.addValueChangeListener(new Property.ValueChangeListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						if (checkBox.getValue() == Boolean.TRUE) {
							administrator.addManagedCoreServerInstance((CoreServerInstance)itemId);
						} else {
							administrator.removeManagedCoreServerInstance((CoreServerInstance)itemId);
						}
					}					
				});
				return checkBox;
			}
		});
		// "select" is the generated column. "name" and "slug" must be bean properties of
		// CoreServerInstance for the container to supply them, and the headers below follow this
		// order.
		serverListTable.setVisibleColumns(new Object[] {"select", "name", "slug"});
		serverListTable.setColumnHeaders(new String [] {
			"", 
			rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_NameLable"), 
			rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_UniqueNameLabel")
		});

		// Enter anywhere in the window submits, exactly like the Save button.
		addActionHandler(new KeyHandler(KeyCode.ENTER, new IKeyHandlerListener() {
			@Override
			public void keyPressed(int keyCode) {
				submitForm();
			}
		}));
		
		Button applyButton = new Button(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_SaveLabel"), new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				submitForm();
			}			
		});
		mainLayout.addComponent(applyButton);
		mainLayout.setComponentAlignment(applyButton,  Alignment.TOP_RIGHT);
		setContent(mainLayout);				
	}
	
	/**
	 * A failed commit, such as a required field left empty or a taken user name, is logged and
	 * returns with the window still open. Exceptions thrown while sending also leave it open,
	 * because the window is removed only after send returns.
	 */
	private void submitForm() {
		logger.debug("Submitting administrator form");
		
		try {
			fieldGroup.commit();			
		} catch (Exception e) {
			logger.error("An error occurred while submitting the administrator form", e);
			return;
		}
		if (isNew) {
			try {
				addAdministrator();				
			} catch (Exception e) {
				logger.error("Failed to add administrator", e);
				mainComposite.getRootUI().openErrorDialog("Failed to add administrator", e);
				return;
			}
		} else {
			try {
				editAdministrator();
			} catch (Exception e) {
				logger.error("Failed to edit administrator", e);
				mainComposite.getRootUI().openErrorDialog("Failed to edit administrator", e);
				return;
			}			
		}
		// This notification shows once the server has answered, even after a failure, because
		// onSuccess is empty. A server-side failure shows up only through the error dialog opened
		// from onException.
		Notification.show(rootUI.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_SavedNotification"));		
	}

	/**
	 * Sends the request to the "com.evleren.panel.server" destination with an asynchronous
	 * callback. Errors reported later reach the user through onException.
	 */
	private void addAdministrator() {
		rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.server", new AdminAddRequest(administrator), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
			}

			@Override
			public void onException(final Exception exception) {
				logger.error("Exception adding administrator: ", exception);
				// The callback may run outside the request thread, so the dialog is opened through
				// access.
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						rootUI.openErrorDialog("There was a problem adding the administrator.", exception);
					}
				});
			}
		});
		// The window closes right after the reply, so a later error dialog appears without the form
		// and its entered values.
		mainComposite.getRootUI().removeWindow(this);
	}

	private void editAdministrator() {
		// Uses the same flow as addAdministrator, with an edit request for the administrator.
		rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.server", new AdminEditRequest(administrator), new RequestClient.Callback() {
			@Override
			public void onSuccess(Reply reply) {
			}

			@Override
			public void onException(final Exception exception) {
				logger.error("Exception saving administrator: ", exception);
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						rootUI.openErrorDialog("There was a problem saving the administrator.", exception);
					}
				});
			}
		});
		// Closes the window as soon as the request is sent, before any reply arrives.
		mainComposite.getRootUI().removeWindow(this);
	}

	/**
	 * Runs when the window is closed or removed, which releases the model's references to this
	 * window's listeners. Removing the administrator listener is also done for a new
	 * administrator, where it was never added.
	 */
	@Override
	public void detach() {
		super.detach();
		rootUI.getConfigurationModel().removeCollectionChangeListener("administrator", administratorCollectionChangeListener);
		rootUI.getConfigurationModel().removeCollectionChangeListener("coreServerInstance", coreServerCollectionChangedListener);
		// Servers already removed from the model lost this listener in the REMOVE branch, so
		// iterating the current servers covers the rest.
		for (CoreServerInstance coreServerInstance : rootUI.getConfigurationModel().getCoreServerInstances().values()) {
			coreServerInstance.removePropertyChangeListener("name", coreServerPropertyChangeListener);
		}

	}
}
