package com.evleren.panel.lib.vaadin;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.MethodProperty;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.lunifera.runtime.web.vaadin.osgi.common.OSGiUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base class for model collections. This class already provides
 * filtering together with a table with configuration capabilities.
 * 
 * @param <T>
 *            the type of the model objects shown in the table
 */
public abstract class ModelCollectionTable<T extends ModelObject> extends
		CustomComponent implements DropHandler {
	private static final Logger logger = LoggerFactory.getLogger(ModelCollectionTable.class);
	private final BeanItemContainer<T> data;
	/**
	 * Copy-on-write, so attach and detach can iterate while collection events add or remove
	 * objects.
	 */
	private final Set<T> objects = new CopyOnWriteArraySet<T>();

	/**
	 * The table to be used.
	 */
	protected ModelTable table;
	protected CustomComponent mainComposite;
	protected IVaadinApplication application;
	protected HorizontalLayout actionBar;

	protected ModelObject parentContainer;
	protected String collectionName;
	protected IndexedCollection<T> mainCollection;

	private final Panel tablePanel;
	private final Map<Object, Map<GeneratedTableProperty, Object>> generatedComponents;
	private final Map<String, ITablePropertyFormatter> propertyFormatters;
	private final List<ITableAction> actions;
	private Class<?>[] acceptDropClasses;
	private boolean dropOnEdgesAllowed = true;
	private static final long serialVersionUID = 1L;
	private ModelCollectionTableProperty[] visibleProperties;
	protected ListPropertyChangeListener propertyChangeListener;
	protected ListCollectionChangeListener collectionChangeListener;

	public ModelCollectionTable(final IVaadinApplication application,
			CustomComponent mainComposite, final BeanItemContainer<T> data, ModelObject parentContainer,
			final String collectionName, final IndexedCollection<T> collection,
			final ModelCollectionTableProperty[] visibleProperties) {
		this.application = application;
		this.mainComposite = mainComposite;
		this.data = data;
		this.parentContainer = parentContainer;
		this.collectionName = collectionName;
		this.mainCollection = collection;
		generatedComponents = new ConcurrentHashMap<Object, Map<GeneratedTableProperty, Object>>();
		this.visibleProperties = visibleProperties;

		// set the main objects
		for (int i = 0; i < data.size(); i++) {
			// Snapshot of the rows present at construction. attach() registers property listeners
			// on these. Later rows are added through collection change events.
			objects.add(data.getIdByIndex(i));
		}

		// generate visible properties if not already defined
		if (visibleProperties == null) {
			// The array must end up non-null, because it is iterated while building filters and
			// columns below. Subclasses must override generateVisibleProperies() when they pass
			// null.
			this.visibleProperties = generateVisibleProperies();
		}

		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setMargin(false);
		mainLayout.setSizeFull();

		// The constructor calls overridable methods such as allowAdd, allowEdit, allowDelete,
		// getActions and getPropertyFromatters. Overrides run before subclass fields are
		// initialised, so they must not depend on them.
		setSizeFull();

		setCompositionRoot(mainLayout);

		// This local shadows the actionBar field. Filters and action buttons go into this layout,
		// and the field is not assigned here.
		HorizontalLayout actionBar = new HorizontalLayout();
		actionBar.setWidth("100%");
		mainLayout.addComponent(actionBar);

		// add filters
		for (ModelCollectionTableProperty property : this.visibleProperties) {
			if (property.hasFilter()) {
				final ModelCollectionTableProperty filterProperty = property;
				switch (property.getFilterType()) {
				case STRING:
					// add a filter field
					TextField stringFilterFeild = new TextField();
					stringFilterFeild.setCaption(property
							.getPropertyDisplayName());
					stringFilterFeild.setImmediate(true);
					stringFilterFeild
							.addTextChangeListener(new FieldEvents.TextChangeListener() {

								private SimpleStringFilter filter;

								private static final long serialVersionUID = 1L;

								@Override
								public void textChange(FieldEvents.TextChangeEvent event) {
									// Each field keeps its own last filter and removes it before
									// adding a new one. Only one filter per field is active, while
									// filters from different fields combine.
									if (filter != null) {
										((BeanItemContainer<?>) table
												.getContainerDataSource())
												.removeContainerFilter(filter);
									}

									// Ignores case and matches anywhere in the value, not only as
									// a prefix.
									filter = new SimpleStringFilter(
											filterProperty.getPropertyName(),
											event.getText(), true, false);

									((BeanItemContainer<?>) table
											.getContainerDataSource())
											.addContainerFilter(filter);
								}
							});

					actionBar.addComponent(stringFilterFeild);
					actionBar.setComponentAlignment(stringFilterFeild,
							Alignment.MIDDLE_LEFT);
					break;
				case BOOLEAN:
					// add a filter field
					ComboBox superAdminComboBox = new ComboBox();
					superAdminComboBox.setCaption(property
							.getPropertyDisplayName());
					// Null selection is off and All is preselected, so the listener's getValue()
					// always has a value to call toString() on.
					superAdminComboBox.setNullSelectionAllowed(false);
					superAdminComboBox.setTextInputAllowed(false);
					superAdminComboBox.setImmediate(true);
					superAdminComboBox.addItem(BooleanFilterType.All);
					superAdminComboBox.addItem(BooleanFilterType.True);
					superAdminComboBox.addItem(BooleanFilterType.False);
					superAdminComboBox.select(BooleanFilterType.All);

					superAdminComboBox
							.addValueChangeListener(new Property.ValueChangeListener() {

								private SimpleStringFilter filter;

								private static final long serialVersionUID = 1L;

								@Override
								public void valueChange(Property.ValueChangeEvent event) {
									// remove the previous filter
									if (filter != null) {
										((BeanItemContainer<?>) table
												.getContainerDataSource())
												.removeContainerFilter(filter);
										// Reset so that choosing All leaves no filter behind and
										// the next change does not remove it again.
										filter = null;
									}

									// All means no filter. True or False is lowercased and matched
									// as a substring against the property's string value.
									if (!event
											.getProperty()
											.getValue()
											.toString()
											.equals(BooleanFilterType.All
													.toString())) {
										filter = new SimpleStringFilter(
												filterProperty
														.getPropertyName(),
												event.getProperty().getValue()
														.toString()
														.toLowerCase(), true,
												false);

										((BeanItemContainer<?>) table
												.getContainerDataSource())
												.addContainerFilter(filter);
									}

								}
							});

					actionBar.addComponent(superAdminComboBox);
					actionBar.setComponentAlignment(superAdminComboBox,
							Alignment.MIDDLE_LEFT);
					break;
				}
			}
		}

		HorizontalLayout actionComposite = new HorizontalLayout();
		actionComposite.setSizeUndefined();
		actionComposite.setSpacing(true);
		actionComposite.setMargin(false);
		actionBar.addComponent(actionComposite);
		// Expand ratio 1 gives the action buttons all width left after the filters, pushing them
		// to the right.
		actionBar.setExpandRatio(actionComposite, 1.0f);
		actionBar.setComponentAlignment(actionComposite,
				Alignment.BOTTOM_RIGHT);

		// add delete but only if the user is allowed to delete
		if (allowDelete()) {
			Button deleteSelectedButton = new Button();
			deleteSelectedButton.setSizeUndefined();
			deleteSelectedButton.setStyleName("link");
			deleteSelectedButton
					.setCaption(application
							.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_DeleteSelectedLabel"));
			actionComposite.addComponent(deleteSelectedButton);
			actionComposite.setComponentAlignment(deleteSelectedButton,
					Alignment.MIDDLE_LEFT);

			deleteSelectedButton.addClickListener(new Button.ClickListener() {

				private static final long serialVersionUID = 1L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// Null means delete the current table selection.
					confirmAndDelete(null);
				}
			});
		}

		// add a separator, if it is delete and add
		if (allowDelete() && allowAdd()) {
			Label spacerLabel = new Label();
			spacerLabel.setSizeUndefined();
			spacerLabel.setValue("|");
			actionComposite.addComponent(spacerLabel);
			actionComposite.setComponentAlignment(spacerLabel,
					Alignment.MIDDLE_LEFT);
		}

		// add add but only if the user is allowed to add
		if (allowAdd()) {
			Button addButton = new Button();
			addButton.setSizeUndefined();
			addButton.setStyleName("link");
			addButton.setCaption(application
					.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_AddLabel"));
			actionComposite.addComponent(addButton);
			actionComposite
					.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);

			addButton.addClickListener(new Button.ClickListener() {

				private static final long serialVersionUID = 1L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					performAdd();
				}
			});
		}

		// create vertical layout for the panel
		VerticalLayout tableLayout = new VerticalLayout();
		tableLayout.setSizeFull();
		tablePanel = new Panel(tableLayout);
		tablePanel.addStyleName("light");
		tablePanel.setSizeFull();
		mainLayout.addComponent(tablePanel);
		mainLayout.setExpandRatio(tablePanel, 1f);

		actions = getActions();

		propertyFormatters = getPropertyFromatters();

		table = new ModelTable();
		table.setSizeFull();
		table.setSelectable(true);
		// With multi-select the table value is a Set of item ids. confirmAndDelete relies on this.
		table.setMultiSelect(true);
		table.setImmediate(true);
		table.setColumnReorderingAllowed(true);
		table.setColumnCollapsingAllowed(true);
		// The filter listeners above add to this same container, so filters apply to every view of
		// it.
		table.setContainerDataSource(data);

		((VerticalLayout) tablePanel.getContent()).addComponent(table);

		table.addStyleName("no-vertical-drag-hints");
		table.addStyleName("no-horizontal-drag-hints");

		// A visible property named "__actions" replaces the built-in actions column, and no
		// generated one is added.
		boolean hasOverwritingActionsColunm = false;
		for (ModelCollectionTableProperty property : this.visibleProperties) {
			if (property.getPropertyName().equals("__actions")) {
				hasOverwritingActionsColunm = true;
				break;
			}
		}

		/* Table generator for actions column */
		if (!hasOverwritingActionsColunm
				&& (allowEdit() || allowDelete() || !actions.isEmpty())) {
			table.addGeneratedColumn("__actions", new Table.ColumnGenerator() {
				private static final long serialVersionUID = -6954322786708475345L;

				@SuppressWarnings("unchecked")
				@Override
				public Object generateCell(Table source, Object itemId,
						Object columnId) {

					// Identify the row item
					BeanItem<T> bean = (BeanItem<T>) source.getItem(itemId);
					// The bean is captured per row, so each button acts on its own row.
					final T object = bean.getBean();

					// layout for the action buttons
					HorizontalLayout layout = new HorizontalLayout();
					layout.setSpacing(true);

					// add custom actions
					for (final ITableAction mAction : actions) {
						final ITableAction actionCopy = mAction;
						Button actionButton = new Button(mAction.getText());
						actionButton
								.addClickListener(new Button.ClickListener() {

									private static final long serialVersionUID = -7026446473642261712L;

									public void buttonClick(Button.ClickEvent event) {
										actionCopy.actionPerformed(object);
									}
								});
						actionButton.addStyleName("link");
						layout.addComponent(actionButton);
					}

					// add edit button if edit is allowed
					if (allowEdit()) {
						final Button editButton = new Button(
								application.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_EditLabel"));
						editButton.addClickListener(new Button.ClickListener() {
							private static final long serialVersionUID = -7026446473642261712L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								performEdit(object);
							}
						});
						editButton.addStyleName("link");
						layout.addComponent(editButton);
					}

					// add delete button if deletion is allowed
					if (allowDelete()) {
						final Button deleteButton = new Button(
								application.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_DeleteLabel"));
						deleteButton
								.addClickListener(new Button.ClickListener() {
									private static final long serialVersionUID = -7026446473642261715L;

									@Override
									public void buttonClick(Button.ClickEvent event) {
										confirmAndDelete(object);
									}
								});
						deleteButton.addStyleName("link");
						layout.addComponent(deleteButton);
					}

					return layout;
				}

			});
		}

		// system columns
		ArrayList<String> visibleColunms = new ArrayList<String>();
		ArrayList<String> columnHeaders = new ArrayList<String>();
		for (ModelCollectionTableProperty property : this.visibleProperties) {
			visibleColunms.add(property.getPropertyName());
			columnHeaders.add(property.getPropertyDisplayName());

			// generated columns
			if (property instanceof GeneratedTableProperty) {
				// Generated properties get a column generator, so their cells are built by build()
				// instead of read from the bean.
				table.addGeneratedColumn(property.getPropertyName(),
						new GeneratedProperyColunmGenerator(
								(GeneratedTableProperty) property));
			}
		}

		if (!hasOverwritingActionsColunm
				&& (allowEdit() || allowDelete() || !actions.isEmpty())) {
			visibleColunms.add("__actions");
			columnHeaders.add(application
					.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_ActionsLabel"));
		}

		table.setVisibleColumns(visibleColunms
				.toArray(new Object[visibleColunms.size()]));
		table.setColumnHeaders(columnHeaders.toArray(new String[columnHeaders
				.size()]));

		// Adjust actions column width by number of actions.
		int actionsCount = 0;
		if (allowEdit()) {
			actionsCount++;
		}

		if (allowDelete()) {
			actionsCount++;
		}

		actionsCount = actionsCount + actions.size();
		// Width grows 50 per action plus 10. For example, edit, delete and one custom action give
		// 10 + 50 * 3 = 160.
		table.setColumnWidth("__actions", 10 + 50 * actionsCount);

		// add action handler for the delete key (key code 46)
		if (allowDelete()) {
			// Key code 46 is the Delete key. It deletes the current selection, the same as the
			// delete-selected button.
			tablePanel.addActionHandler(new KeyHandler(46,
					new IKeyHandlerListener() {

						@Override
						public void keyPressed(int keyCode) {
							confirmAndDelete(null);
						}
					}));
		}

		table.addItemClickListener(new ItemClickEvent.ItemClickListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void itemClick(ItemClickEvent event) {
				onClick(event);
			}
		});

		this.propertyChangeListener = new ListPropertyChangeListener();
		this.collectionChangeListener = new ListCollectionChangeListener();
	}

	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * Asks the user to confirm deletion.
	 */
	private void confirmAndDelete(T object) {
		logger.debug("Confirming deletion.");
		final Set<T> selectedObjects;
		if (object != null) {
			// A single row is wrapped in a one-element set, so performDelete always receives a
			// set.
			selectedObjects = new CopyOnWriteArraySet<T>();
			selectedObjects.add(object);

		} else {
			// Item ids of a BeanItemContainer are the beans, so the selection set holds T objects.
			selectedObjects = (Set<T>) table.getValue();
		}

		// With nothing selected, no dialog is shown and nothing is deleted.
		if (selectedObjects != null && selectedObjects.size() >= 1) {
			final Set<T> selectedObjectsCopy = selectedObjects;
			ConfirmationDialog dialog = new ConfirmationDialog(application,
					getDeleteConfirmationText(selectedObjects.size()));
			dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {

				@Override
				public void accepted() {
					performDelete(selectedObjectsCopy);
				}
			});

			((OSGiUI) application).addWindow(dialog);
		}

	}

	public BeanItemContainer<T> getDataSource() {
		return data;
	}

	@Override
	public void attach() {
		super.attach();
		// Registers on every tracked object and on the parent collection while attached. detach()
		// reverses this.
		for (T t : this.objects) {
			t.addPropertyChangeListener(propertyChangeListener);
		}
		parentContainer.addCollectionChangeListener(collectionName,
				collectionChangeListener);
	}

	@Override
	public void detach() {
		super.detach();
		// The collection listener is removed first, so no object is added between unregistering
		// and the loop.
		parentContainer.removeCollectionChangeListener(collectionName,
				collectionChangeListener);
		for (T t : this.objects) {
			t.removePropertyChangeListener(propertyChangeListener);
		}
	}

	/**
	 * It may be overwritten by clients which support adding of new elements the
	 * indexed container.
	 * 
	 * By default it returns always false.
	 * 
	 * @return true, if adding new elements is allowed.
	 */
	protected boolean allowAdd() {
		return false;
	}

	/**
	 * It may be overwritten by clients which support editing of selected
	 * elements.
	 * 
	 * By default it returns always false.
	 * 
	 * @return true, if editing elements is allowed.
	 */
	protected boolean allowEdit() {
		return false;
	}

	/**
	 * It may be overwritten by clients which support deletion of selected
	 * elements.
	 * 
	 * By default it returns always false.
	 * 
	 * @return true, if deleting elements is allowed.
	 */
	protected boolean allowDelete() {
		return false;
	}

	/**
	 * Method is called when the add button is clicked. It may be overwritten
	 * by clients which support adding of new elements.
	 */
	protected void performAdd() {
	}

	/**
	 * Method is called, when edit should be performed.
	 * 
	 * @param object
	 *            the object to be edited
	 */
	protected void performEdit(T object) {
	}

	/**
	 * Method is called, when delete should be performed.
	 * 
	 * @param objects
	 *            the list of elements to be deleted.
	 */
	protected void performDelete(Set<T> objects) {
	}

	/**
	 * May return a map, where the table column is mapped to a formatter.
	 * 
	 * @return map of column ids to formatters
	 */
	protected Map<String, ITablePropertyFormatter> getPropertyFromatters() {
		return new ConcurrentHashMap<String, ITablePropertyFormatter>();
	}

	/**
	 * May return a list of actions shown in the last column
	 * 
	 * @return list of actions to be performed
	 */
	protected List<ITableAction> getActions() {
		return new CopyOnWriteArrayList<ITableAction>();
	}

	/**
	 * Returns the top level object for the given object. Subclasses may
	 * override. By default it returns null.
	 * 
	 * @param object
	 *            the changed object
	 * @return the top level object
	 */
	protected T getTopLevelObject(ModelObject object) {
		return null;
	}

	/**
	 * @return the acceptDropClasses
	 */
	public Class<?>[] getAcceptDropClasses() {
		return acceptDropClasses;
	}

	/**
	 * @param acceptDropClasses
	 *            the classes accepted on drop
	 */
	public void setAcceptDropClasses(Class<?>[] acceptDropClasses) {
		this.acceptDropClasses = acceptDropClasses;

		// A non-null array installs this component as drop handler. Null removes it, so the table
		// accepts no drops.
		if (acceptDropClasses != null)
			table.setDropHandler(this);
		else
			table.setDropHandler(null);
	}

	/**
	 * @return the dropOnEdgesAllowed
	 */
	public boolean isDropOnEdgesAllowed() {
		return dropOnEdgesAllowed;
	}

	/**
	 * @param dropOnEdgesAllowed
	 *            the dropOnEdgesAllowed to set
	 */
	public void setDropOnEdgesAllowed(boolean dropOnEdgesAllowed) {
		this.dropOnEdgesAllowed = dropOnEdgesAllowed;
	}

	/**
	 * Generates visible properties. By default it returns null to ensure
	 * fallbacks.
	 * 
	 * @return visible properties to be shown
	 */
	protected ModelCollectionTableProperty[] generateVisibleProperies() {
		return null;
	}

	/**
	 * @return the acceptCriterion
	 */
	public AcceptCriterion getAcceptCriterion() {
		// A new criterion is created on each call. It is checked on the server against the current
		// settings.
		return new ClassTypeCriterion();
	}

	@Override
	public void drop(DragAndDropEvent event) {
		// Drops are ignored while disabled.
		if (!isEnabled())
			return;

		// Get the drop target
		AbstractSelect.AbstractSelectTargetDetails details = (AbstractSelect.AbstractSelectTargetDetails) event
				.getTargetDetails();

		// call the drop handler
		this.handleDrop(getDataFromDragAndDropEvent(event),
				details.getItemIdOver());
	}

	/**
	 * Does nothing by default. Subclasses may override
	 * 
	 * @param data
	 *            the dropped data
	 * @param dropOnItem
	 *            the item the data was dropped on
	 */
	protected void handleDrop(Object data, Object dropOnItem) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Keeps the table's enabled state in step with this component.
		table.setEnabled(enabled);

	}

	protected void onClick(ItemClickEvent event) {
		// if user double clicks, the object is edited
		if (event.isDoubleClick()) {
			// Only a double click edits, using the clicked row's bean. Single clicks do nothing
			// here.
			performEdit((T) ((BeanItem<?>) event.getItem()).getBean());
		}
	}

	/**
	 * Returns the text for deletion confirmation.
	 * 
	 * @param size
	 *            number of objects to be deleted
	 * @return the text
	 */
	protected String getDeleteConfirmationText(int size) {
		// For size 1 the text is Label1 + " " + Label2. Otherwise it is Label1, Label3, the count
		// and Label4 joined by spaces, for example "... 3 ...".
		return application
				.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_DeleteConfirmLabel1")
				+ " "
				+ (size == 1 ? application
						.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_DeleteConfirmLabel2")
						: application
								.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_DeleteConfirmLabel3")
								+ " "
								+ size
								+ " "
								+ application
										.__("com_evleren_panel_lib_vaadin_ModelCollectionTable_DeleteConfirmLabel4"));
	}

	/**
	 * Adds a generated component for clean up purposes.
	 * 
	 * @param object
	 *            the rowId
	 * @param generator
	 *            the generator for the component
	 * @param component
	 *            the component
	 */
	private void addGeneratedComponent(Object object,
			GeneratedTableProperty generator, Object component) {
		// The per-row map is created on first use. A later component for the same row and
		// generator replaces the earlier one.
		Map<GeneratedTableProperty, Object> generatedComponents = this.generatedComponents
				.get(object);
		if (generatedComponents == null) {
			generatedComponents = new ConcurrentHashMap<GeneratedTableProperty, Object>();
			this.generatedComponents.put(object, generatedComponents);
		}

		generatedComponents.put(generator, component);
	}

	/**
	 * Removes all generated components for the given object id.
	 * 
	 * @param object
	 *            the object id.
	 */
	private void removeGeneratedComponentsForObject(Object object) {
		this.generatedComponents.remove(object);
	}

	private static Object getDataFromDragAndDropEvent(DragAndDropEvent event) {
		// A DragAndDropComponent source gives its drag object. Otherwise a data-bound transferable
		// gives its item id. Any other source throws IllegalArgumentException.
		if (event.getTransferable().getSourceComponent() instanceof DragAndDropComponent) {
			return ((DragAndDropComponent) event.getTransferable()
					.getSourceComponent()).getDragObject();
		} else if (event.getTransferable() instanceof DataBoundTransferable) {
			return ((DataBoundTransferable) event.getTransferable())
					.getItemId();
		}

		throw new IllegalArgumentException("Drop type unknown");
	}

	/**
   * These property filter types can be used for boolean properties.
   *
   */
	private enum BooleanFilterType {
		All, True, False
	}

	private class ClassTypeCriterion extends ServerSideCriterion {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept(DragAndDropEvent dragEvent) {
			// do not allow dragging within this table
			if (dragEvent.getTransferable().getSourceComponent()
					.equals(table)) {
				return false;
			}

			// Get the drop target
			AbstractSelect.AbstractSelectTargetDetails details = (AbstractSelect.AbstractSelectTargetDetails) dragEvent
					.getTargetDetails();

			// drop on the edges only if allowed
			if (!dropOnEdgesAllowed
					&& details.getDropLocation() != VerticalDropLocation.MIDDLE)
				return false;

			// check if the element passes class dnd
			if (acceptDropClasses != null) {
				Object data = null;
				try {
					data = getDataFromDragAndDropEvent(dragEvent);
				} catch (Exception e) {
					// Unknown drag sources are rejected here instead of letting the exception
					// escape.
					return false;
				}

				for (Class<?> classType : acceptDropClasses) {
					// Accepted when the dragged data is of a listed class or a subclass of one.
					// With no match, or no classes set, the drop is refused.
					if (classType.isAssignableFrom(data.getClass()))
						return true;
				}
			}

			return false;
		}

	}

	private class GeneratedProperyColunmGenerator implements Table.ColumnGenerator {
		private final GeneratedTableProperty generatedModelCollectionTableProperty;
		private static final long serialVersionUID = 1L;

		public GeneratedProperyColunmGenerator(
				GeneratedTableProperty generatedModelCollectionTableProperty) {
			this.generatedModelCollectionTableProperty = generatedModelCollectionTableProperty;
		}

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			// build() runs each time the cell is rendered. Each result is remembered per row and
			// generator.
			Object component = generatedModelCollectionTableProperty
					.build(itemId);
			addGeneratedComponent(itemId, generatedModelCollectionTableProperty,
					component);
			return component;
		}

	}

	/**
	 * Keeps the container, the tracked objects and their listeners in step with additions to and
	 * removals from the parent's collection.
	 */
	private class ListCollectionChangeListener implements
			CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Only events for this table's collection are used: the source must equal
			// parentContainer and the name must match collectionName. The class test passes when
			// the container's bean type is the value's class or a subclass of it.
			if (event.getValue().getClass()
					.isAssignableFrom(data.getBeanType())
					&& event.getSource().equals(parentContainer)
					&& collectionName.equals(event.getCollectionName())) {
				// the data source is updated on the UI thread
				final T obj = (T) event.getValue();

				// Any event type other than ADD is handled as a removal.
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					((OSGiUI) application).access(new Runnable() {

						@Override
						public void run() {
							getDataSource().addItem(obj);
						}
					});
					objects.add(obj);
					obj.addPropertyChangeListener(propertyChangeListener);
				} else {
					// The property listener is detached before the row is removed, so the removed
					// object no longer triggers cell refreshes.
					obj.removePropertyChangeListener(propertyChangeListener);
					((OSGiUI) application).access(new Runnable() {

						@Override
						public void run() {
							getDataSource().removeItem(obj);
						}
					});
					objects.remove(obj);
					// Drops the components built for this row, since that row no longer exists.
					removeGeneratedComponentsForObject(obj);
				}
			}
		}
	}

	/**
	 * Refreshes the table cell for a changed bean property.
	 */
	private class ListPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			((OSGiUI) application).access(new Runnable() {

				@Override
				public void run() {
					Object topLevelObject = event.getSource();
					if (!topLevelObject.getClass().isAssignableFrom(
							data.getBeanType())
	                    || !mainCollection.contains((T) topLevelObject)) {
						topLevelObject = getTopLevelObject((ModelObject) topLevelObject);
					}
					BeanItem<T> item = null;
					MethodProperty<?> property = null;
					// Only a row whose bean is the resolved top-level object (else the event
					// source) and which has a property with the event's name is refreshed. Firing
					// the value change makes the table redraw that cell. Other events are ignored.
					if ((item = getDataSource()
							.getItem(topLevelObject != null ? topLevelObject : event.getSource())) != null
							&& (property = (MethodProperty<?>) item
									.getItemProperty(event.getPropertyName())) != null) {
						property.fireValueChange();
					}
				}
			});
		}
	}

	/**
	 * Model Table with formatter support
	 * 
	 */
	protected final class ModelTable extends Table {
		private static final long serialVersionUID = 1L;

		@Override
		protected String formatPropertyValue(Object rowId, Object colId,
				Property<?> property) {
			ITablePropertyFormatter formatter = null;
			// Formatters are looked up by column id, which for bean columns is the property name.
			// Columns without a formatter use the default formatting.
			if ((formatter = propertyFormatters.get(colId)) != null) {
				return formatter.format(property.getValue());
			} else {
				return super.formatPropertyValue(rowId, colId, property);
			}
		}

		@Override
		public void refreshRenderedCells() {
			super.refreshRenderedCells();
		}
	}
}
