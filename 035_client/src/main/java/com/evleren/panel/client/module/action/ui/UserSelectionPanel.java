/*
 * Lists the server model's users in a table with a checkbox column and a name column, and gathers
 * the checked users for getSelectedValues. Users are loaded on attach and then kept in step with
 * the model's "user" collection through collectionChange, which applies each add or remove inside
 * app.access. Detach unregisters from the model and removes the model's current users. For each
 * user a UserDisplayNameListener watches the display-name parameter so that row's name label can
 * be refreshed, and the generated cells are kept per user in RowLabelHolder. Typing in the search
 * field swaps the container filter, which keeps only full users whose displayed name contains the
 * text, ignoring case.
 */
package com.evleren.panel.client.module.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * User selection panel for user stream creation.
 */
@SuppressWarnings("serial")
public class UserSelectionPanel extends CustomComponent implements CollectionChangeListener, FieldEvents.TextChangeListener {
	private ClientRootUI app;
	
	// widgets
	private Table userTable;
	private TextField filterField;
	/**
	 * Cells made by the column generators, filled only when the table renders a row; the name
	 * listener uses them to update a label in place.
	 */
	private Map<User,RowLabelHolder> userLabels;
	/**
	 * One display-name listener per added user, kept so removeUser can destroy it.
	 */
	private Map<User,UserDisplayNameListener> displayNameListeners=new BPConcurrentHashMap<>();
	
	// data
	private BeanItemContainer<User> userData;
	/**
	 * Starts with empty text, which any name contains, so at first every full user passes.
	 */
	private UserFilter filter=new UserFilter("");
	
	/**
	 * The checkbox selection, separate from the table's own row selection; copy-on-write, so reads
	 * see a snapshot.
	 */
	private Set<User> selectedUsers;


	private static final long serialVersionUID = 1L;
	
	public UserSelectionPanel(ClientRootUI app) {
		this.app=app;
		
		userLabels=new BPConcurrentHashMap<>();
		selectedUsers=new CopyOnWriteArraySet<>();
		
		setSizeFull();
		
		Panel wrapperPanel=new Panel(app.getLanguage().get("com_evleren_panel_client_module_action_ui_UserSelectionPanel_UsersLabel"));
		wrapperPanel.setSizeFull();
		
		setCompositionRoot(wrapperPanel);
		
		VerticalLayout innerLayout=new VerticalLayout();
		innerLayout.setSizeFull();
		innerLayout.setMargin(false);
		wrapperPanel.setContent(innerLayout);
		
		filterField=new TextField();
		filterField.setInputPrompt(app.getLanguage().get("com_evleren_panel_client_module_action_ui_UserSelectionPanel_SearchLabel"));
		filterField.setImmediate(true);
		filterField.setWidth("100%");
		filterField.addTextChangeListener(this);
		innerLayout.addComponent(filterField);
		
		userTable=new Table();
		userTable.setSizeFull();
		userTable.setImmediate(true);
		// Row selection is single-valued and cannot be null; getSelectedValues reports the
		// checkboxes, not this selection.
		userTable.setSelectable(true);
		userTable.setMultiSelect(false);
		userTable.setNullSelectionAllowed(false);
		innerLayout.addComponent(userTable);
		innerLayout.setExpandRatio(userTable, 1.0f);
		
		// A BeanItemContainer uses each User object itself as the item id, so the same instance
		// identifies its row everywhere below.
		userData=new BeanItemContainer<User>(User.class);
		userData.addContainerFilter(filter);
		userTable.setContainerDataSource(userData);
		userTable.addGeneratedColumn("selected", new SelectColunmGenerator());
		userTable.addGeneratedColumn("displayedName", new NameColunmGenerator());
		userTable.setVisibleColumns(new Object[]{"selected","displayedName"});
		userTable.setColumnHeaders(new String[]{"",app.getLanguage().get("com_evleren_panel_client_module_action_ui_UserSelectionPanel_NameLabel")});
		// Fixed 25 pixel width for the checkbox column.
		userTable.setColumnWidth("selected", 25);
		
	}

	public void addUser(User user) {
		userData.addItem(user);
		UserDisplayNameListener displayNameListener=new UserDisplayNameListener(user);
		displayNameListeners.put(user, displayNameListener);
		// The listener is stored in the map before init registers it, so removeUser can always
		// find it.
		displayNameListener.init();
	}
	
	public void removeUser(User user) {
		UserDisplayNameListener displayNameListener=displayNameListeners.get(user);
		// The listener is destroyed first, so it stops listening before the row and cells are
		// dropped.
		if (displayNameListener!=null) displayNameListener.destroy();
		userData.removeItem(user);
		userLabels.remove(user);
		// A removed user also leaves the selection and no longer appears in getSelectedValues.
		selectedUsers.remove(user);
		displayNameListeners.remove(user);
	}

	/**
	 * @return the selected users, taken from a thread safe set.
	 */
	public User[] getSelectedValues() {
		// The copy-on-write set returns a consistent snapshot even if the selection changes during
		// the call.
		return selectedUsers.toArray(new User[selectedUsers.size()]);
	}

	/**
	 * Both column generators share one holder per user, created by whichever runs first.
	 */
	private RowLabelHolder getRowLableHolderWithCreate(User user) {
		RowLabelHolder rowLabelHolder=userLabels.get(user);
		if (rowLabelHolder==null) {
			rowLabelHolder=new RowLabelHolder();
			userLabels.put(user, rowLabelHolder);
		}
		return rowLabelHolder;
	}
	
	protected void focus() {
		userTable.focus();
	}
	
	@Override
	public void attach() {
		super.attach();

		// init 
		for (User user : app.getCoreServerModel().getUsers()) {
			addUser(user);			
		}

		// register for changes
		app.getCoreServerModel().addCollectionChangeListener("user", this);
	}
	
	@Override
	public void detach() {
		super.detach();

		// unregister changes
		app.getCoreServerModel().removeCollectionChangeListener("user", this);

		// Works from the model's current user list, removing each user's row, listener, cells and
		// selection.
		for (User user : app.getCoreServerModel().getUsers()) {
			removeUser(user);
		}
	}
	
	private class UserDisplayNameListener implements CollectionChangeListener, PropertyChangeListener {
		private User user;
		private UserParameter parameter;
		
		public UserDisplayNameListener(User user) {
			this.user=user; 
		}
		
		/**
		 * If the user already has the display-name parameter, its "value" changes are followed at
		 * once; the parameter collection listener then picks the parameter up or drops it when it
		 * is added or removed later.
		 */
		public void init() {
			// load current param
			UserParameter parameter=(UserParameter)user.getParameters().get("key", "com.evleren.panel.user.param.displayName");
			if (parameter!=null) loadParameter(parameter);
			
			// setup listeners
			user.addCollectionChangeListener("parameter", this);
		}
		
		public void destroy() {
			// unregister
			user.removeCollectionChangeListener("parameter", this);
			// Also stops following the parameter; calling this when no parameter was loaded does
			// nothing.
			unloadParameter();
		}
		
		private void loadParameter(UserParameter parameter) {
			this.parameter=parameter;
			parameter.addPropertyChangeListener("value", this);
		}

		private void unloadParameter() {
			if (parameter!=null) {
				parameter.removePropertyChangeListener("value", this);
				parameter=null;
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only acts when the name cell has been generated; the label is updated inside
			// app.access, like the other UI changes in this class.
			RowLabelHolder rowLabelHolder=userLabels.get(user);
			if (rowLabelHolder!=null) {
				app.access(new Runnable() {
					@Override
					public void run() {
						rowLabelHolder.getNameLabel().setValue(user.getDisplayedName());
					}
				});
			}
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Only the display-name parameter matters: an ADD starts following it, and any other
			// event type stops.
			UserParameter parameter=(UserParameter)event.getValue();
			if (parameter.getKey().equals("com.evleren.panel.user.param.displayName")) {
				if (event.getType()==CollectionChangeEvent.Type.ADD) loadParameter(parameter);
				else unloadParameter();
			}
		}
		
	}
	
	// holding labels per row
	private class RowLabelHolder {
		private CheckBox selectCheckBox;
		private Label nameLabel;
		
		public CheckBox getSelectCheckBox() {
			return selectCheckBox;
		}
		public void setSelectCheckBox(CheckBox selectCheckBox) {
			this.selectCheckBox = selectCheckBox;
		}
		public Label getNameLabel() {
			return nameLabel;
		}
		public void setNameLabel(Label nameLabel) {
			this.nameLabel = nameLabel;
		}
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Only "user" collection events from CoreServerModel are handled; ADD adds the row, and
		// any other type removes it.
		if (event.getSource() instanceof CoreServerModel && event.getCollectionName().equals("user")) {
			final User user = (User) event.getValue();
			app.access(new Runnable() {
				
				@Override
				public void run() {
					if (event.getType().equals(CollectionChangeEvent.Type.ADD)) {
						addUser(user);
					} else {
						removeUser(user);
					}
				}
			});
		}
	}

	@Override
	public void textChange(FieldEvents.TextChangeEvent event) {
		// The old filter is removed before the new one is added, so only one text filter is active
		// at a time.
		if (filter!=null) userData.removeContainerFilter(filter);
		filter=new UserFilter(event.getText());
		userData.addContainerFilter(filter);
	}

	private class SelectColunmGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			final User user=(User)itemId;
			final CheckBox checkBox=new CheckBox();
			// The initial state comes from selectedUsers, so a regenerated cell keeps its check
			// mark.
			checkBox.setValue(selectedUsers.contains(user));
			checkBox.addValueChangeListener(new Property.ValueChangeListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// Toggling the box adds the user to selectedUsers or removes them, which is
					// the set getSelectedValues reads.
					if ((Boolean)event.getProperty().getValue()) {
						selectedUsers.add(user);
					} else {
						selectedUsers.remove(user);
					}
				}
			});
			RowLabelHolder rowLabelHolder=getRowLableHolderWithCreate((User)itemId);
			rowLabelHolder.setSelectCheckBox(checkBox);
			return checkBox;
		}
	}

	private class NameColunmGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			User user=(User)itemId;
			// The label starts with the displayed name at generation time; later changes arrive
			// through UserDisplayNameListener.
			Label label=new Label(user.getDisplayedName());
			
			RowLabelHolder rowLabelHolder=getRowLableHolderWithCreate((User)itemId);
			rowLabelHolder.setNameLabel(label);
			return label;
		}
	}
	
	// helper class implementing item container filtering
	private class UserFilter implements Container.Filter {
		private String filterValue;
		
		private static final long serialVersionUID = 1L;
		
		public UserFilter(String filterValue) {
			super();
			this.filterValue=filterValue;
		}

		@Override
		public boolean passesFilter(Object itemId, Item item)
				throws UnsupportedOperationException {
			User user=(User)itemId;
			
			// ignore partial users
			if (!user.isFull()) return false;
			
			String name=user.getDisplayedName().toLowerCase();
			String filter=filterValue!=null?filterValue.toLowerCase():"";
			// Example: the name "Anna Smith" with the text "SMI" compares "anna smith" with "smi"
			// and passes; an empty text passes every full user.
			boolean passes=name.startsWith(filter) || name.contains(filter);
			return passes;
				
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			// The filter applies to every property.
			return true;
		}
		
	}
}
