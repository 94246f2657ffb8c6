package com.evleren.panel.admin.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.MethodProperty;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that can be used for editing generic UI elements. It is comprised
 * of a horizontal split panel, with a list of all items of the current type on
 * the left side, and the form on the right side.
 * 
 */
@SuppressWarnings("serial")
public class AdministrationEditComposite<T extends ModelObject>
		extends CustomComponent implements CollectionChangeListener,
		PropertyChangeListener, Action.Handler {
	
	private static final long serialVersionUID = -6359598241472971833L;
	
	/**
	 * The logger for this class.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(AdministrationEditComposite.class);
	
	/**
	 * I18n key for the save label default. com_evleren_panel_admin_util_SectionableForm_SaveLabel.
	 */
	private static final String I18N_KEY_SAVE_BUTTON_CAPTION = "com_evleren_panel_admin_util_SectionableForm_SaveLabel";
	
	/**
	 * The rootUI associated with this UI component.
	 */
	protected final AdministrationRootUI rootUI;
	
	/**
	 * Whether or not to show the list of objects on the left side of this
	 * component.
	 */
	private boolean showList = true;
	
	/**
	 * The current object selected in the list.
	 */
	private T object;
	
	/**
	 * The list container used for displaying all items of this type.
	 */
	private BeanItemContainer<T> listContainer;
	
	/**
	 * Name of the bean property used for rendering the list.
	 */
	private String listHeaderColumnName;
	
	/**
	 * The component factory name used for initializing all form sections.
	 */
	private String componentFactoryName;
	
	/**
	 * The name of the property of the primary object.
	 */
	private String primaryObjectParameterName;
	
	/**
	 * Whether or not the object currently being edited is a new object.
	 */
	private boolean isNew;
	
	/**
	 * Additional factory parameters used for initializing form sections.
	 */
	private Map<String, Object> factoryParameters;
	
	/**
	 * Parent object for this edit form.
	 */
	private ModelObject parent;
	
	/**
	 * The current object collection.
	 */
	private IndexedCollection<T> parentCollection;
	
	/**
	 * The name of the parent collection this is a list of.
	 */
	private String parentCollectionName;
	
	/**
	 * I18n key for delete error messages.
	 */
	private String deleteErrorMessageI18nKey = "com.evleren.panel.admin.properties.deleted_error";
	
	/**
	 * Registered form sections, kept in their natural order.
	 */
	private SortedSet<AbstractFormSection> formSections = new TreeSet<AbstractFormSection>();

	/**
	 * Registered service references for the form sections. Used to keep track of the references to be able to remove them properly.
	 */
	private Set<ServiceReference<ComponentFactory>> serviceReferences = new HashSet<ServiceReference<ComponentFactory>>();
	
	/**
	 * Registered component instances for the form sections. Used to keep track of the references to be able to dispose them properly.
	 */
	private Set<ComponentInstance> componentInstances = new HashSet<ComponentInstance>();
	
	/**
	 * Determines whether form section factory search has been performed and form sections have been instantiated.
	 */
	private boolean factoriesActive = false;
	
	/**
	 * Whether or not this component is currently listening for changes in the
	 * parent.
	 */
	private boolean isListening;
	
	/**
	 * The horizontal split panel containing the list of objects on the
	 * left, and the form on the right.
	 */
	private HorizontalSplitPanel splitPanel;
	
	/**
	 * The vertical layout holding the list.
	 */
	private VerticalLayout listLayout;
	
	/**
	 * The vertical layout on the right containing the form and the save button.
	 */
	private VerticalLayout rightLayout;
	
	/**
	 * The panel containing the form layout itself.
	 */
	private Panel formPanel;
	
	/**
	 * The form layout in which we render all our components into.
	 */
	private ValidatingForm formLayout;
	
	/**
	 * The text field in which you can filter the items in the table.
	 */
	private TextField listFilterField;
	
	/**
	 * Button used to add new objects.
	 */
	private Button listAddButton;
	
	/**
	 * The table displaying the list structure.
	 */
	private Table list;
	
	/**
	 * The field group used for binding the contents.
	 */
	private FieldGroup fieldGroup = new FieldGroup();
	
	/**
	 * The horizontal layout used for action areas.
	 */
	private HorizontalLayout actionLayout;
	
	/**
	 * The save button of the form.
	 */
	private Button saveButton;
	
	/**
	 * The "save" shortcut, registered as an action handler for the forms.
	 */
	private ShortcutAction enterShortcut = new ShortcutAction((String) null,
			ShortcutAction.KeyCode.ENTER, null);
	
	/**
	 * The "escape" shortcut, registered as an action handler for the forms.
	 */
	private ShortcutAction escapeShortcut = new ShortcutAction((String) null,
			ShortcutAction.KeyCode.ESCAPE, null);
	
	/**
	 * The default constructor.
	 */
	public AdministrationEditComposite(final AdministrationRootUI rootUI) {
		// rootUI must be assigned before initForm, which uses it to translate the save button
		// caption.
		this.rootUI = rootUI;
		setSizeFull();
		// initForm builds rightLayout and initList builds splitPanel. Both must exist before the
		// two lines below use them. initList also calls the overridable newObject() during
		// construction, so overrides cannot rely on subclass fields being initialized yet.
		initForm();
		initList();
		this.setCompositionRoot(this.splitPanel);
		this.splitPanel.setSecondComponent(this.rightLayout);
	}
	
	/**
	 * Initializes the form page.
	 */
	private void initForm() {
		this.rightLayout = new VerticalLayout();
		this.rightLayout.setSizeFull();
		
		this.formPanel = new Panel();
		this.formPanel.setSizeFull();
		this.formPanel.addActionHandler(this);
		this.rightLayout.addComponent(this.formPanel);
		// An expand ratio of 1 gives the form panel all remaining height, so the action bar keeps
		// its natural height at the bottom.
		this.rightLayout.setExpandRatio(this.formPanel, 1);
		this.formLayout = new ValidatingForm();
		this.formLayout.setWidth("100%");
		// Undefined height lets the form grow with its sections, and the surrounding panel scrolls
		// when they do not fit.
		this.formLayout.setHeight(null);
		this.formLayout.setMargin(false);
		this.formLayout.setSpacing(true);
		this.formLayout.setFieldGroup(this.fieldGroup);
		this.formPanel.setContent(this.formLayout);
		
		this.actionLayout = new HorizontalLayout();
		this.actionLayout.setWidth("100%");
		this.actionLayout.setHeight(null);
		this.rightLayout.addComponent(this.actionLayout);
		
		logger.debug("Rooot UI is: {}", this.rootUI);
		
		this.saveButton = new Button(this.rootUI
				.__(getSaveButtonCaptionI18nKey()));
		this.saveButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = -3036054907889629404L;
			
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				commitForm();
			}
		});
		this.actionLayout.addComponent(this.saveButton);
		this.actionLayout.setComponentAlignment(this.saveButton,
				Alignment.MIDDLE_RIGHT);
	}
	
	/**
	 * Initializes the list.
	 */
	private void initList() {
		// Split panel setup
		this.splitPanel = new HorizontalSplitPanel();
		this.splitPanel.setSizeFull();
		// The list column starts 200 pixels wide.
		this.splitPanel.setSplitPosition(200, Sizeable.Unit.PIXELS);
		
		// Top toolbar setup
		this.listLayout = new VerticalLayout();
		this.listLayout.setSizeFull();
		
		final HorizontalLayout topLayout = new HorizontalLayout();
		topLayout.setWidth("100%");
		topLayout.setHeight(null);
		this.listLayout.addComponent(topLayout);
		
		// Filter field setup
		this.listFilterField = new TextField();
		this.listFilterField.setWidth("100%");
		this.listFilterField.setHeight(null);
		this.listFilterField.setImmediate(true);
		// Each whitespace-separated word adds its own case-insensitive substring filter on the
		// header column. Container filters all apply together, so "foo bar" keeps only rows
		// containing both words. Consecutive spaces yield empty words, which match every row.
		this.listFilterField.addTextChangeListener(new FieldEvents.TextChangeListener() {
			private static final long serialVersionUID = -2780664685447528060L;
			
			@Override
			public void textChange(final FieldEvents.TextChangeEvent event) {
				if (AdministrationEditComposite.this.listContainer != null) {
					AdministrationEditComposite.this.listContainer.removeAllContainerFilters();
					if (event.getText() != null
							&& !event.getText().equals("")) {
						for (final String word : event.getText().split("\\s")) {
							AdministrationEditComposite.this.listContainer
									.addContainerFilter(new SimpleStringFilter(
											getListHeaderColumnName(), word,
											true, false));
						}
					}
					// Drops the selection if the selected row was filtered out.
					AdministrationEditComposite.this.list
							.sanitizeSelection();
				} else {
					logger.warn("List filtered, but list container is null!");
				}
			}
		});
		topLayout.addComponent(this.listFilterField);
		topLayout.setExpandRatio(this.listFilterField, 1);
		
		// The add button exists only when a subclass returns a non-null newObject(). With the base
		// implementation no button is shown.
		if (newObject() != null) {
			// Add button setup
			this.listAddButton = new Button();
			this.listAddButton.setHeight("16px");
			this.listAddButton.setWidth("16px");
			this.listAddButton.setIcon(new ThemeResource("images/add.png"));
			this.listAddButton.addStyleName("link");
			this.listAddButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 3206948861848296910L;
				
				@Override
				public void buttonClick(final Button.ClickEvent event) {
					AdministrationEditComposite.this.setObject(newObject());
					AdministrationEditComposite.this.list.setValue(null);
					// isNew is changed only here and through setNew. Selecting an existing row
					// does not reset it.
					AdministrationEditComposite.this.isNew = true;
				}
			});
			topLayout.addComponent(this.listAddButton);
			topLayout.setComponentAlignment(this.listAddButton,
					Alignment.MIDDLE_RIGHT);
		}
		
		// List setup
		this.list = new Table();
		this.list.setWidth("100%");
		this.list.setHeight(null);
		this.list.setSelectable(true);
		this.list.setImmediate(true);
		this.list.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
		this.list.setNullSelectionAllowed(false);
		this.list.addValueChangeListener(new Property.ValueChangeListener() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void valueChange(final Property.ValueChangeEvent event) {
				// BeanItemContainer uses the beans themselves as item ids, so the selected value
				// is the T instance.
				final T selected = (T) AdministrationEditComposite.this
						.list.getValue();
				if (selected != null) {
					AdministrationEditComposite.this.setObject(selected);
				}
			}
		});
		// No container is set yet, so this is 0. A page length of 0 renders all rows without table
		// paging.
		this.list.setPageLength(this.list.getItemIds().size());
		this.listLayout.addComponent(this.list);
		this.listLayout.setExpandRatio(this.list, 1);
		
		// Put left layout into split panel
		this.splitPanel.setFirstComponent(this.listLayout);
		
	}
	
	/**
	 * Loads all form sections based on the set properties.
	 */
	private synchronized void initFormFactories() {
		// Do not attempt this if any of the necessary parameters are null
		if (this.object == null || this.componentFactoryName == null
				|| this.primaryObjectParameterName == null) {
			return;
		}
		// Destroy existing form sections if necessary
		if (this.factoriesActive) {
			this.shutdownFactories();
		}
		logger.debug("Looking for form section factories with factory name '{}'...",
				this.componentFactoryName);
		// The factory name is inserted into the LDAP filter as-is. A name that breaks the filter
		// syntax is logged, and no sections are built.
		String filter = "(component.factory=" + this.componentFactoryName + ")";
		BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass())
				.getBundleContext();
		// The typed getServiceReferences returns an empty collection, not null, when no factory
		// matches.
		Collection<ServiceReference<ComponentFactory>> services;
		try {
			services = bundleContext.getServiceReferences(
					ComponentFactory.class, filter);
		} catch (InvalidSyntaxException e) {
			logger.error("InvalidSyntaxException loading form section providers: ", e);
			return;
		}
		// Every section receives rootUI, the shared fieldGroup and the edited object under
		// primaryObjectParameterName. factoryParameters are put afterwards, so an entry with the
		// same key replaces one of these. Hashtable rejects null values, so a null entry in
		// factoryParameters throws.
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("rootUI", this.rootUI);
		props.put("fieldGroup", this.fieldGroup);
		props.put(this.primaryObjectParameterName, this.object);
		if (this.factoryParameters != null) {
			for (Map.Entry<String, Object> entry : this.factoryParameters
					.entrySet()) {
				props.put(entry.getKey(), entry.getValue());
			}
		}
		logger.debug("\t... found {}!", services.size());
		for (ServiceReference<ComponentFactory> service : services) {
			// The reference is recorded before getService, so shutdownFactories ungets it even if
			// creating the instance fails.
			this.serviceReferences.add(service);
			ComponentFactory factory = bundleContext
					.getService(service);
			try {
				final ComponentInstance instance = factory
						.newInstance(props);
				this.componentInstances.add(instance);
				AbstractFormSection section = (AbstractFormSection) instance
						.getInstance();
				// formSections is a TreeSet, so sections must be mutually comparable. A section
				// that compares equal to one already present is not added and its components never
				// appear, although its instance is still disposed on shutdown.
				this.formSections.add(section);
			} catch (Throwable e) {
				logger.error("Exception initializing form section: ", e);
			}
		}
		// Components are added only after all instances exist, so the layout order follows the
		// sections' natural order, not service order. Failures are logged per section so one
		// broken section does not hide the others.
		for (AbstractFormSection section : this.formSections) {
			try {
				final List<Component> cs = section.getComponent();
				if (cs != null) {
					for (final Component c : cs) {
						this.formLayout.addComponent(c);
					}
				}
				// Sections implementing CommitHandler take part in every fieldGroup.commit().
				if (section instanceof FieldGroup.CommitHandler) {
					this.fieldGroup.addCommitHandler((FieldGroup.CommitHandler) section);
				}
			} catch (Throwable e) {
				logger.error("Exception initializing form section: ", e);
			}
		}
		// Set even when some sections failed, so a later shutdown still cleans up the partial
		// state.
		this.factoriesActive = true;
	}
	
	/**
	 * Removes all form sections.
	 */
	private synchronized void shutdownFactories() {
		if (!this.factoriesActive) {
			return;
		}
		// This will dispose all form section instances
		for (Iterator<ComponentInstance> i = this.componentInstances
				.iterator(); i.hasNext();) {
			final ComponentInstance instance = i.next();
			// The section is fetched before dispose, because a disposed ComponentInstance returns
			// null from getInstance.
			final AbstractFormSection formSection = (AbstractFormSection) instance
					.getInstance();
			try {
				instance.dispose();
			} catch (Throwable e) {
				logger.error("Exception shutting down form section: ", e);
			}
			// Components and commit handlers are removed even if dispose threw.
			final List<Component> cs = formSection.getComponent();
			if (cs != null) {
				for (final Component c : cs) {
					this.formLayout.removeComponent(c);
				}
			}
			this.formSections.remove(formSection);
			if (formSection instanceof FieldGroup.CommitHandler) {
				this.fieldGroup
						.removeCommitHandler((FieldGroup.CommitHandler) formSection);
			}
			// Removing through the iterator empties componentInstances while it is being
			// traversed.
			i.remove();
		}
		BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass())
				.getBundleContext();
		for (ServiceReference<ComponentFactory> service : this.serviceReferences) {
			// One ungetService per reference balances the single getService done for it in
			// initFormFactories.
			bundleContext.ungetService(service);
		}
		this.serviceReferences.clear();
		this.factoriesActive = false;
	}
	
	/**
	 * Commits the form.
	 */
	private void commitForm() {
		// On a failed commit the bean keeps its previous values. Invalid fields show their errors
		// beside them in the form; any other failure, such as a section failing to save, is shown
		// in an error dialog.
		try {
			this.fieldGroup.commit();
			Notification
					.show(this.rootUI
							.__("com_evleren_panel_admin_ui_administrator_AdministratorPropertiesWindow_SavedNotification"));
		} catch (FieldGroup.CommitException e) {
			logger.error("Failed to commit form", e);
			if (e.getInvalidFields().isEmpty()) {
				this.rootUI.openErrorDialog("There was a problem saving the form", e);
			}
		}
	}
	
	/**
	 * Adds a filter to the current list.
	 * 
	 * @param filter
	 *            The filter to add.
	 */
	public void addListFilter(final Container.Filter filter) {
		// setListContainer must have been called first, since listContainer is used without a null
		// check.
		this.listContainer.addContainerFilter(filter);
		this.list.sanitizeSelection();
	}
	
	/**
	 * Removes a filter to the current list.
	 * 
	 * @param filter
	 *            The filter to remove.
	 */
	public void removeListFilter(final Container.Filter filter) {
		this.listContainer.removeContainerFilter(filter);
		this.list.sanitizeSelection();
	}
	
	/**
	 * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
	 */
	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		// The event may arrive on any thread, so UI work is queued through rootUI.access to run
		// with the session locked.
		this.rootUI.access(new Runnable() {
			@Override
			public void run() {
				// this.object is a copy from setObject, so recognizing the removed element depends
				// on ModelObject.equals, not identity.
				if (AdministrationEditComposite.this.isListening) {
					final ModelObject value = (ModelObject) event.getValue();
					value.removePropertyChangeListener(AdministrationEditComposite.this);
					if (event.getType() != CollectionChangeEvent.Type.REMOVE) {
						value.addPropertyChangeListener(AdministrationEditComposite.this);
					}
				}
				if (event.getValue().equals(AdministrationEditComposite.this.object) && event.getType() == CollectionChangeEvent.Type.REMOVE) {
					AdministrationEditComposite.this.rootUI.openNotification(AdministrationEditComposite.this.rootUI
						.__(AdministrationEditComposite.this.deleteErrorMessageI18nKey));
					AdministrationEditComposite.this.setNew(true);
				}
				updateListContents();
			}
		});
	}
	
	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		this.rootUI.access(new Runnable() {
			@Override
			public void run() {
				// The changed bean is looked up as the item id. Firing the property change
				// refreshes its cell, and the re-sort keeps the list ordered by the header column
				// after a rename.
				final BeanItem<T> eventItem = AdministrationEditComposite.this.listContainer
						.getItem(event.getSource());
				if (eventItem == null) {
					return;
				}
				final MethodProperty<?> prop = (MethodProperty<?>) eventItem
						.getItemProperty(event.getPropertyName());
				prop.fireValueChange();
				AdministrationEditComposite.this.listContainer
						.addBean(eventItem.getBean());
				AdministrationEditComposite.this.list.sort();
			}
		});
	}
	
	/**
	 * @see com.vaadin.ui.AbstractComponent#attach()
	 */
	@Override
	public void attach() {
		super.attach();
		// Listeners are registered only when the list is shown and a parent is set. isListening
		// prevents double registration on repeated attach.
		if (this.showList) {
			updateListContents();
			if (this.parent != null && this.parentCollectionName != null
					&& !this.isListening) {
				this.parent.addCollectionChangeListener(
						this.parentCollectionName, this);
				for (final T obj : this.parentCollection) {
					obj.addPropertyChangeListener(this);
				}
				this.isListening = true;
			}
		}
		// Sections are rebuilt on every attach and torn down in detach.
		initFormFactories();
	}
	
	/**
	 * Updates the contents of the element list to match the parent collection.
	 */
	private void updateListContents() {
		// Without a collection the list is left unchanged. After the refill, the current object is
		// reselected; selection matches by equals, because beans are the item ids.
		// sanitizeSelection clears it when the object is not in the list, such as a new one.
		if (this.parentCollection != null) {
			this.listContainer.removeAllItems();
			this.listContainer.addAll(this.parentCollection.values());
			this.list.setValue(getObject());
			this.list.setSortContainerPropertyId(getListHeaderColumnName());
			this.list.sort();
			this.list.sanitizeSelection();
		}
	}
	
	/**
	 * @see com.vaadin.ui.AbstractComponent#detach()
	 */
	@Override
	public void detach() {
		super.detach();
		// Mirrors attach, so listeners registered there are removed exactly once.
		if (this.isListening) {
			this.parent.removeCollectionChangeListener(
					this.parentCollectionName, this);
			for (final T obj : this.parentCollection) {
				obj.removePropertyChangeListener(this);
			}
			this.isListening = false;
		}
		shutdownFactories();
	}
	
	/**
	 * Returns the value of the "showList" property.
	 * 
	 * @return the value
	 */
	public boolean getShowList() {
		return this.showList;
	}
	
	/**
	 * Sets the value of the "showList" property.
	 * 
	 * @param showList
	 *            the value to set
	 */
	public void setShowList(final boolean showList) {
		if (showList == this.showList) {
			return;
		}
		this.showList = showList;
		// A component can have only one parent. rightLayout is re-added to the split panel
		// whenever the list is shown again, because hiding the list made it the root directly.
		if (showList) {
			this.setCompositionRoot(this.splitPanel);
			this.splitPanel.setSecondComponent(this.rightLayout);
		} else {
			logger.debug("Setting right layout to composition root.");
			this.setCompositionRoot(this.rightLayout);
		}
	}
	
	/**
	 * Sets the value of the "deletedErrorI18nKey" property.
	 * 
	 * @param i18nKey
	 *            the value to set
	 */
	public void setDeletedErrorI18nKey(final String i18nKey) {
		this.deleteErrorMessageI18nKey = i18nKey;
	}
	
	/**
	 * Returns the value of the "listContainer" property.
	 * 
	 * @return the value
	 */
	public BeanItemContainer<T> getListContainer() {
		return this.listContainer;
	}
	
	/**
	 * Sets the value of the "listContainer" property.
	 * 
	 * @param listContainer
	 *            the value to set
	 */
	public void setListContainer(final BeanItemContainer<T> listContainer) {
		this.listContainer = listContainer;
		// The table now reads from this container. Filtering and updateListContents need it to be
		// set.
		this.list.setContainerDataSource(listContainer);
		this.list.sanitizeSelection();
	}
	
	/**
	 * Returns the value of the "listHeaderColumnName" property.
	 * 
	 * @return the value
	 */
	public String getListHeaderColumnName() {
		return this.listHeaderColumnName;
	}
	
	/**
	 * Sets the value of the "listHeaderColumnName" property.
	 * 
	 * @param listHeaderColumnName
	 *            the value to set
	 */
	public void setListHeaderColumnName(final String listHeaderColumnName) {
		this.listHeaderColumnName = listHeaderColumnName;
		// Only the header column is shown, and it is also the sort key.
		this.list.setVisibleColumns(new Object[] {listHeaderColumnName });
		this.list.setSortContainerPropertyId(listHeaderColumnName);
	}
	
	/**
	 * Adds a custom column generator to the table. Also sets the visibility and
	 * sort column.
	 * 
	 * @param headerColmnName
	 *            The collumn header name.
	 * @param columnGenerator
	 *            The column generator
	 */
	public void setListHeaderColumnName(final String headerColmnName,
			final Table.ColumnGenerator columnGenerator) {
		// The generated column is registered first, because setVisibleColumns accepts only ids the
		// table already knows.
		this.list.addGeneratedColumn(headerColmnName, columnGenerator);
		setListHeaderColumnName(headerColmnName);
	}
	
	/**
	 * Creates a new object.
	 * 
	 * @return A new object.
	 */
	protected T newObject() {
		// NOOP to be overriden
		return null;
	}
	
	/**
	 * Returns the value of the "object" property.
	 * 
	 * @return the value
	 */
	public T getObject() {
		return this.object;
	}
	
	/**
	 * Sets the value of the "object" property.
	 * 
	 * @param object1
	 *            the value to set
	 */
	public void setObject(final T object1) {
		// null stands for "create a new object".
		T object = object1 == null ? newObject() : object1;
		// this.object holds a copy, so this matches mainly when the list.setValue below fires the
		// selection listener with that same copy. Without this check, the call would recurse and
		// rebuild the sections again.
		if (this.object == object) {
			return;
		}
		// Sections were built for the old object and are torn down before it is replaced.
		shutdownFactories();
		// Edits go to a copy, so the original in the parent collection changes only through the
		// commit handlers.
		this.object = copy(object);
		this.fieldGroup.setItemDataSource(new BeanItem<T>(this.object));
		this.list.setValue(this.object);
		initFormFactories();
	}
	
	/**
	 * Returns the rootUI associated with this UI component.
	 * 
	 * @return the rootUI associated with this UI component
	 */
	public AdministrationRootUI getRootUI() {
		return this.rootUI;
	}
	
	/**
	 * Returns the value of the "componentFactoryName" property.
	 * 
	 * @return the value
	 */
	public String getComponentFactoryName() {
		return this.componentFactoryName;
	}
	
	/**
	 * Sets the value of the "componentFactoryName" property.
	 * 
	 * @param componentFactoryName
	 *            the value to set
	 */
	public void setComponentFactoryName(final String componentFactoryName) {
		// Compared by reference. A new name takes effect only the next time sections are built.
		if (componentFactoryName == this.componentFactoryName) {
			return;
		}
		this.componentFactoryName = componentFactoryName;
	}
	
	/**
	 * Returns the value of the "primaryObjectParameterName" property.
	 * 
	 * @return the value
	 */
	public String getPrimaryObjectParameterName() {
		return this.primaryObjectParameterName;
	}
	
	/**
	 * Sets the value of the "primaryObjectParameterName" property.
	 * 
	 * @param primaryObjectParameterName
	 *            the value to set
	 */
	public void setPrimaryObjectParameterName(
			final String primaryObjectParameterName) {
		// Compared by reference. A new name takes effect only the next time sections are built.
		if (primaryObjectParameterName == this.primaryObjectParameterName) {
			return;
		}
		this.primaryObjectParameterName = primaryObjectParameterName;
	}
	
	/**
	 * Returns the value of the "isNew" property.
	 * 
	 * @return the value
	 */
	public boolean isNew() {
		return this.isNew;
	}
	
	/**
	 * Sets the value of the "isNew" property.
	 * 
	 * @param isNew
	 *            the value to set
	 */
	public void setNew(final boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Returns the value of the "factoryParameters" property.
	 * 
	 * @return the value
	 */
	public Map<String, Object> getFactoryParameters() {
		return this.factoryParameters;
	}
	
	/**
	 * Sets the value of the "factoryParameters" property.
	 * 
	 * @param factoryParameters
	 *            the value to set
	 */
	public void setFactoryParameters(
			final Map<String, Object> factoryParameters) {
		this.factoryParameters = factoryParameters;
	}
	
	/**
	 * Returns the I18n key used for the label of the save button.
	 * 
	 * @return the I18n key used for the label of the save button
	 */
	protected String getSaveButtonCaptionI18nKey() {
		return I18N_KEY_SAVE_BUTTON_CAPTION;
	}
	
	/**
	 * Sets the parent and collection. This form will assume that this collection
	 * contains the objects edited by this form.
	 * 
	 * @param parent
	 *            the parent object
	 * @param collectionName
	 *            the collection name
	 * @param collection
	 *            the collection
	 */
	public void setParentAndCollection(final ModelObject parent,
			final String collectionName,
			final IndexedCollection<T> collection) {
		// Compared by reference. When currently listening, the collection and property listeners
		// move from the old parent and elements to the new ones. The list contents are not
		// refreshed here.
		if (this.parent == parent
				&& this.parentCollectionName == collectionName
				&& this.parentCollection == collection) {
			return;
		}
		if (this.isListening) {
			this.parent.removeCollectionChangeListener(
					this.parentCollectionName, this);
			for (final T obj : this.parentCollection) {
				obj.removePropertyChangeListener(this);
			}
			parent.addCollectionChangeListener(collectionName, this);
			for (final T obj : collection) {
				obj.addPropertyChangeListener(this);
			}
		}
		this.parent = parent;
		this.parentCollectionName = collectionName;
		this.parentCollection = collection;
		isAttached();
	}
	
	/**
	 * @see com.vaadin.event.Action.Handler#getActions(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public Action[] getActions(final Object target, final Object sender) {
		// Both shortcuts are offered for every target and sender.
		return new ShortcutAction[] {this.enterShortcut,
				this.escapeShortcut };
	}
	
	/**
	 * @see com.vaadin.event.Action.Handler#handleAction(com.vaadin.event.Action,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public void handleAction(final Action action, final Object sender,
			final Object target) {
		if (action.equals(this.enterShortcut)) {
			commitForm();
		} else if (action.equals(this.escapeShortcut)) {
			// Escape only moves focus to the form panel. It does not discard edits.
			this.formPanel.focus();
		}
	}
	
	/**
	 * Create a copy of the given object. Used for copying objects shown in the
	 * properties dialog, to avoid confusion if modifications cannot be saved.
	 * 
	 * @param obj
	 *            Object
	 * @return Object
	 */
	protected T copy(final T obj) {
		// Edits are made on a copy so failed saves leave the shown original untouched.
		return (T) obj.copy();
	}
}
