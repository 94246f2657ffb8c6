/*
 * Provides the dashboard button whose popup menu lets the user select one queue widget group or
 * none, create a group with a generated unique name, rename the selected group and remove groups.
 * The menu mirrors the module's group collection: attach builds one item per group and subscribes
 * to collection changes, and detach undoes both, each skipped while the parent widget is moving.
 * The selection lives in the menu's value; setting it moves the item highlight, updates the button
 * icon, caption and rename entry, and fires "value" to listeners registered on the outer button.
 * Component changes run inside rootUI.access, and group renames flow back through "name" property
 * listeners to item captions, menu order and the button caption.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget;
import com.evleren.panel.client.pbx.queuegroup.QueueWidgetGroupClientModule;
import com.evleren.panel.client.pbx.queuegroup.QueueWidgetGroupClientModule.QueueWidgetGroup;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.OverlayPopupButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QueueWidgetGroupPopupButton extends OverlayPopupButton {
	private static final long serialVersionUID = -8799796405567963316L;

	
	private static final String I18N_KEY_DESCRPTION = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.Descrption";

	private static final String I18N_KEY_NONE_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.NoneLabel";

	private static final String I18N_KEY_NEW_GROUP_DEFAULT_NAME = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.NewGroupDefaultName";

	private static final String I18N_KEY_RENAME_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.RenameLabel";

	private static final String NAME_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.NameLabel";

	private static final String I18N_KEY_SET_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.SetLabel";

	/**
	 * Supplies the queue a newly created group starts with; it must be set before "new group" is
	 * clicked, or the click throws IllegalStateException.
	 */
	public interface DefaultQueueGenerator {
		public Queue getCurrentQueue();
	}
	
	
	/**
	 * Acts as its own comparator for ordering items and listens both to the module's group
	 * collection and to the selected group's "name" property.
	 */
	public class QueueWidgetGroupMenu extends VerticalLayout implements Comparator<QueueWidgetGroupItem>, CollectionChangeListener, PropertyChangeListener {		
		private static final long serialVersionUID = -3568993644549074351L;

		/**
		 * Keyed by group id; noneItem is kept out of this map, so every entry has a non-null
		 * group.
		 */
		private Map<String,QueueWidgetGroupItem> items = new BPConcurrentHashMap<String,QueueWidgetGroupItem>();
	
		private QueueWidgetGroupItem noneItem;
		private Label separator;
		private CssLayout newGroupItem;
		private CssLayout renameGroupItem;
		private QueueWidgetGroup value;
		
		public QueueWidgetGroupMenu() {	
			
			// A null group makes this the "none" row, with the none label and no remove button.
			noneItem = new QueueWidgetGroupItem(null);
			addStyleName("group-menu");
			setWidth("180px");
			setMargin(true);
			setSpacing(true);
			addComponent(noneItem);
			
			
			separator = new Label("<hr/>", ContentMode.HTML);
			separator.setWidth("100%");
			addComponent(separator);
			
			newGroupItem = new CssLayout();
			newGroupItem.setWidth("100%");
			newGroupItem.addStyleName("queue-group-item");
			
			Button addGroupName = new Button(rootUI.__("com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.NewGroupLabel"));
			addGroupName.setWidth("100%");
			addGroupName.addStyleName("queue-group-item-name");
			addGroupName.addStyleName(ValoTheme.BUTTON_LINK);
			
			newGroupItem.addComponent(addGroupName);
			addComponent(newGroupItem);
			
			addGroupName.addClickListener(new ClickListener() {
				private static final long serialVersionUID = 1L;

				public void buttonClick(ClickEvent event) {
					if (defaultQueueGenerator==null) {
						throw new IllegalStateException("No current queue generator set");
					}
					String name = generateNewGroupName();
					// The id is a fresh random UUID, and the created group becomes the selection
					// straight away.
					QueueWidgetGroup group = module.addGroup(UUID.randomUUID().toString(), name, defaultQueueGenerator.getCurrentQueue());	
					setValue(group);
				}
			});
			
			
			
			renameGroupItem = new CssLayout();
			renameGroupItem.setWidth("100%");
			renameGroupItem.addStyleName("queue-group-item");
			
			Button renameGroupName = new Button(rootUI.__("com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.RenameGroupLabel"));
			renameGroupName.addStyleName("queue-group-item-name");
			renameGroupName.addStyleName(ValoTheme.BUTTON_LINK);
			renameGroupName.setWidth("100%");
			renameGroupItem.addComponent(renameGroupName);
			addComponent(renameGroupItem);
			
			renameGroupName.addClickListener(new ClickListener() {
				private static final long serialVersionUID = -6253304022971913472L;

				public void buttonClick(ClickEvent event) {
					QueueWidgetGroup group = getValue();
					// Nothing opens with no selection; the rename entry is also disabled in that
					// state by setValue.
					if (group!=null) {
						rootUI.addWindow(new RenameDialog(group));
					}					
				}
			});
								
		}
		
		public QueueWidgetGroup getValue() {
			return value;
			
		}		
		
		/**
		 * Order matters: the "name" listener and highlight are taken off the old group before
		 * value changes, then placed on the new one. If the new group has no item yet,
		 * addQueueWidgetGroup highlights it later through its value==group check.
		 */
		public void setValue(final QueueWidgetGroup newValue) {
			QueueWidgetGroup oldValue = this.value;
			if (value!=null) {
				value.removePropertyChangeListener("name", this);		
				
				QueueWidgetGroupItem item = items.get(value.getId());
				if (item!=null) {
					item.setSelected(false);
				}
			} else {
				noneItem.setSelected(false);
			}
			this.value = newValue;
			if (newValue!=null) {
				QueueWidgetGroupItem newItem = items.get(newValue.getId());
				if (newItem!=null) {
					newItem.setSelected(true);
				}
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						
						button.setIcon(new ThemeResource("images/queue_widget_group_enabled.png"));
						button.setCaption(newValue.getName());
						button.addStyleName("button-enabled");
						renameGroupItem.setEnabled(true);
						
					}
					
				});
				
				
				// value is newValue at this point, so the button caption follows later renames of
				// the selected group.
				value.addPropertyChangeListener("name", this);
				
			} else {
				noneItem.setSelected(true);
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						button.setIcon(new ThemeResource("images/queue_widget_group_disabled.png"));
						button.setCaption(null);
						button.removeStyleName("button-enabled");
						renameGroupItem.setEnabled(false);
					}
					
				});
				
			}
			// PropertyChangeSupport skips the event when old and new are equal and non-null, so
			// reselecting the current group notifies no one.
			propertyChangeSupport.firePropertyChange("value", oldValue, newValue);
		}
		
		/**
		 * Tries sequence numbers from 1 upward in the localized template until the name is unused;
		 * for example, when the names built with 1 and 2 exist, the third pass returns the one
		 * built with 3. The null start forces at least one pass.
		 */
		public String generateNewGroupName() {
			String name = null;
			int i = 1;
			while (name==null || hasGroupName(name)) {
				name = rootUI.__(I18N_KEY_NEW_GROUP_DEFAULT_NAME).replace("[%seq%]", String.valueOf(i));
				i++;
			}
						
			return name;
		}

		/**
		 * Exact, case-sensitive comparison against the groups that currently have items in this
		 * menu.
		 */
		private boolean hasGroupName(String name) {
			for (QueueWidgetGroupItem item : items.values()) {
				if (item.getGroup().getName().equals(name)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void attach() {
			super.attach();
			// Moving the parent widget detaches and reattaches it; returning here keeps the same
			// items and subscription instead of adding duplicates.
			if (parent.isMoving()) {
				return;
			}
			for (QueueWidgetGroup group : module.getGroups()) {
				addQueueWidgetGroup(group);
			}
			module.addGroupCollectionChangeListener(this);
		}
		
		@Override
		public void detach() {
			super.detach();
			if (parent.isMoving()) {
				return;
			}
			module.removeGroupCollectionChangeListener(this);
			
			// Passes false so the current selection survives detaching and is highlighted again
			// when the items are rebuilt on attach.
			for (QueueWidgetGroup group : module.getGroups()) {
				removeQueueWidgetGroup(group, false);
			}
			
		}
		
		private void addQueueWidgetGroup(QueueWidgetGroup group) {
			final QueueWidgetGroupItem item = new QueueWidgetGroupItem(group);
			// An existing entry with the same id is replaced in the map.
			items.put(group.getId(), item);
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					addComponent(item);
				}
			});
			
			if (value==group) {
				rootUI.access(new Runnable() {
					
					@Override
					public void run() {
						noneItem.setSelected(false);
						item.setSelected(true);
					}		
				});
				
			}
			// Rebuilds the whole layout so the new item lands in name order rather than at the
			// end.
			sort();
		}
		
		private void removeQueueWidgetGroup(QueueWidgetGroup group, boolean setNullValue) {
			// Clearing first means value listeners see null before the item disappears; the detach
			// path passes false to avoid this.
			if (setNullValue && value==group) {
				setValue(null);
			}
			
			final QueueWidgetGroupItem item = items.remove(group.getId());
			if (item!=null) {
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						removeComponent(item);
					}					
				});
			}
		}
	
		private void sort() {
			// The snapshot is taken outside access, so the rebuild uses the items present at call
			// time.
			final List<QueueWidgetGroupItem> sortedItems = new ArrayList<QueueWidgetGroupItem>(items.values());
			Collections.sort(sortedItems, this);
			rootUI.access(new Runnable() {
			
				@Override
				public void run() {
				
					// Fixed layout order: none row, sorted groups, separator, new-group entry,
					// rename entry.
					removeAllComponents();
					addComponent(noneItem);
					for (QueueWidgetGroupItem item : sortedItems) {
						addComponent(item);
					}				
					addComponent(separator);
					addComponent(newGroupItem);
					addComponent(renameGroupItem);
					
				}
			});
			
		}
		
		@Override
		public int compare(QueueWidgetGroupItem o1, QueueWidgetGroupItem o2) {
			return o1.getGroup().getName().compareTo(o2.getGroup().getName());
		}

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Any event type other than ADD is treated as a removal, which also clears the
			// selection if that group was selected.
			QueueWidgetGroup group = (QueueWidgetGroup) event.getValue();
			if (event.getType()==CollectionChangeEvent.Type.ADD) {
				addQueueWidgetGroup(group);				
			} else {
				removeQueueWidgetGroup(group, true);
			}
					
		}	

		/**
		 * Registered only on the selected group, so every event here is a rename of the group
		 * shown on the button.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			rootUI.access(new Runnable() {
				
				@Override
				public void run() {
					button.setCaption((String) event.getNewValue());					
				}
			});			
			
		}

		
	}
	
	/**
	 * Modal rename dialog: Escape closes it, and Enter triggers the Set button through its click
	 * shortcut.
	 */
	private class RenameDialog extends Window {
		
		private static final long serialVersionUID = 1487955563094481150L;

		public RenameDialog(final QueueWidgetGroup group) {
			center();
			setModal(true);
			setSizeUndefined();
			setCaption(rootUI.__(I18N_KEY_RENAME_LABEL));
			setCloseShortcut(KeyCode.ESCAPE, null);			
			
			VerticalLayout mainLayout = new VerticalLayout();
			mainLayout.setSizeUndefined();
			mainLayout.setMargin(true);
			mainLayout.setSpacing(true);
			setContent(mainLayout);
			
			
			final TextField nameField = new TextField(rootUI.__(NAME_LABEL));
			nameField.setValue(group.getName());
			nameField.setSizeUndefined();
			mainLayout.addComponent(nameField);
			mainLayout.setComponentAlignment(nameField, Alignment.TOP_LEFT);
			
			nameField.focus();
			nameField.selectAll();
			
			Button setButton = new Button(rootUI.__(I18N_KEY_SET_LABEL));
			setButton.setSizeUndefined();
			setButton.setClickShortcut(KeyCode.ENTER, null);
			mainLayout.addComponent(setButton);
			mainLayout.setComponentAlignment(setButton, Alignment.BOTTOM_RIGHT);
			
			setButton.addClickListener(new ClickListener() {
				
				private static final long serialVersionUID = -7264320666762429471L;

				@Override
				public void buttonClick(ClickEvent event) {
					String newName = nameField.getValue();
					// A null or empty name is ignored and the dialog stays open; whitespace-only
					// names are accepted.
					if (newName!=null && !newName.isEmpty()) {
						// setName notifies the "name" listeners, which refresh the item caption,
						// re-sort the menu and, for the selected group, the button caption.
						group.setName(newName);
						close();
					}					
				}
			});
			
		}


		
	}


	/**
	 * One menu row: clicking the name selects its group (or none for the null group), and the
	 * remove link asks the module to delete the group.
	 */
	public class QueueWidgetGroupItem extends HorizontalLayout implements ClickListener, PropertyChangeListener  {
		private static final String I18N_KEY_REMOVE_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton.RemoveLabel";

		private static final long serialVersionUID = -3757347308730792230L;
		
		private QueueWidgetGroup group;
		private Button nameButton;
		
		public QueueWidgetGroupItem(QueueWidgetGroup group) {
			this.group = group;
			setWidth("100%");
			setSpacing(false);
			addStyleName("queue-group-item");
			
			nameButton = new Button(group == null ? rootUI.__(I18N_KEY_NONE_LABEL) : group.getName());
			nameButton.addStyleName(ValoTheme.BUTTON_LINK);
			nameButton.addStyleName("queue-group-item-name");
			nameButton.setWidth("100%");
			nameButton.addClickListener(this);
			addComponent(nameButton);
			
			setComponentAlignment(nameButton, Alignment.MIDDLE_LEFT);
			setExpandRatio(nameButton, 1.0f);
			
			if (group!=null) {
				Button removeButton = new Button(rootUI.__(I18N_KEY_REMOVE_LABEL));
				removeButton.addStyleName("queue-group-item-remove-button");
				removeButton.addStyleName(ValoTheme.BUTTON_LINK);
				removeButton.setSizeUndefined();
				addComponent(removeButton);
				setComponentAlignment(removeButton, Alignment.MIDDLE_RIGHT);
				
				removeButton.addClickListener(new ClickListener() {
					
					private static final long serialVersionUID = 462628009958209987L;

					@Override
					public void buttonClick(ClickEvent event) {
						// The item is not removed here; the menu drops it when the module's
						// collection change reaches collectionChange.
						module.removeGroup(group.getId());						
					}
				});
				
			}
			
		}
		

		@Override
		public void attach() {
			super.attach();			
			// Same reasoning as the menu: while the parent moves, the name listener stays
			// registered.
			if (parent.isMoving()) {
				return;
			}
			if (group!=null) {
				group.addPropertyChangeListener("name", this);
			}
			// Refreshes the caption in case the group was renamed while this item was detached.
			updateName();
		}

		@Override
		public void detach() {
			super.detach();		
			if (parent.isMoving()) {
				return;
			}
			if (group!=null) {
				group.removePropertyChangeListener("name", this);
			}
			
		}
		
		public QueueWidgetGroup getGroup() {
			return group;
		}
		
		/**
		 * Selection is shown only by the "selected-group" style; the change is applied inside
		 * rootUI.access.
		 */
		public void setSelected(final boolean selected) {
			rootUI.access(new Runnable() {
				
				@Override
				public void run() {
					if (selected) {
						addStyleName("selected-group");
					} else {
						removeStyleName("selected-group");
					}
					
				}
			});
		}
		
		private void updateName() {
			rootUI.access(new Runnable() {
				
				@Override
				public void run() {
					nameButton.setCaption(group == null ? rootUI.__(I18N_KEY_NONE_LABEL) : group.getName());		
					
				}
			});
		}

		/**
		 * A rename can change this item's position, so the menu is re-sorted as well as the
		 * caption updated.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			updateName();
			popupPanel.sort();
		}


		@Override
		public void buttonClick(ClickEvent event) {
			// For the none row group is null, which clears the selection.
			popupPanel.setValue(group);			
		}
		
	}
	
	

	/**
	 * Used both for translating keys via __ and for running component changes through access.
	 */
	private ClientRootUI rootUI;

	/**
	 * Consulted only for isMoving, which gates attach and detach handling.
	 */
	private QueueDashboardWidget parent;

	/**
	 * Source of the group collection and the target of add and remove requests.
	 */
	private QueueWidgetGroupClientModule module;

	private QueueWidgetGroupMenu popupPanel;
	
	/**
	 * Its event source is this outer button; it fires only the "value" property.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	private DefaultQueueGenerator defaultQueueGenerator;
	

	/**
	 * The module is looked up before the menu is built, because the menu's items and listeners use
	 * it.
	 */
	public QueueWidgetGroupPopupButton(ClientRootUI rootUI, QueueDashboardWidget parent) {
		this.rootUI = rootUI;
		this.parent = parent;
		addStyleName("queue-widget-group-button");
		this.module = rootUI.getModule(QueueWidgetGroupClientModule.class);
		
		button.setSizeUndefined();
		button.setDescription(rootUI.__(I18N_KEY_DESCRPTION));
		// The disabled icon matches the initial empty selection; setValue switches it once a group
		// is selected.
		button.setIcon(new ThemeResource("images/queue_widget_group_disabled.png"));
		
		popupPanel = new QueueWidgetGroupMenu();
		setPopupContent(popupPanel);	
		
		setAlign(Alignment.BOTTOM_RIGHT);
		setOverlayAlign(Alignment.TOP_RIGHT);
		setX(6);
		
	}
	
	public QueueWidgetGroup getValue() {
		return popupPanel.getValue();
	}

	public void setValue(QueueWidgetGroup group) {
		popupPanel.setValue(group);
		
	}

	/**
	 * Listeners receive the old and new QueueWidgetGroup, either of which may be null for the none
	 * selection.
	 */
	public void addValueChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener("value", listener);
	}

	public void removeValueChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener("value", listener);
	}

	public DefaultQueueGenerator getDefaultQueueGenerator() {
		return defaultQueueGenerator;
	}

	public void setDefaultQueueGenerator(DefaultQueueGenerator defaultQueueGenerator) {
		this.defaultQueueGenerator = defaultQueueGenerator;
	}
	

}
