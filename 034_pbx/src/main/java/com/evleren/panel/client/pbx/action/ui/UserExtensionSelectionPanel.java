/*
 * Shows the user's extensions in a single-select table backed by a bean container. A generated
 * column labels the first ten rows with the digits 0 to 9, and matching shortcut actions select
 * the row at that index. The presenter is told of each selection change through selectionChanged.
 * In turn the presenter feeds the panel collection and property events, which add or remove beans,
 * redraw changed cells and relabel hot keys. Labels live in a map filled as the table generates
 * cells, so relabelling only touches labels already created, and one container filter can narrow
 * the rows shown.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.MethodProperty;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reusable pick one {@link Extension} component.
 */
public class UserExtensionSelectionPanel extends Panel implements Action.Handler,ClientView<Panel,UserExtensionSelectionPanel, UserExtensionSelectionPresenter>
{
  private static final String I18N_KEY_EXTENSION_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionSelectionPanel_ExtensionLabel";
private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionSelectionPanel_NameLabel";
private static final String I18N_KEY_SELECT_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionSelectionPanel_SelectLabel";
private static final String I18N_KEY_SOURCE_EXTENSION_LABEL = "com_evleren_panel_client_pbx_action_ui_UserExtensionSelectionPanel_SourceExtensionLabel";
////////////////////////////////////////////////////////////////////////////

  private final Table extensionTable;

  /**
   * Filled by SelectHotKeyColunmGenerator each time a cell is generated; removeExtension drops the
   * entry of a removed bean so it is no longer relabelled.
   */
  private final Map<Extension, Label> extensionHotKeyLabels = new BPConcurrentHashMap<>();

  private final BeanItemContainer<Extension> extensionData;

  /**
   * Stays null until setPresenter is called, which is why the value change listener checks it
   * before forwarding.
   */
  private UserExtensionSelectionPresenter presenter;

  private static final long serialVersionUID = 1L;

////////////////////////////////////////////////////////////////////////////

  public UserExtensionSelectionPanel(ClientRootUI rootUI)
  {
    // The caption and the column headers are looked up through rootUI.__ with the I18N keys above.
    setCaption(rootUI.__(I18N_KEY_SOURCE_EXTENSION_LABEL));
    // The panel and the table both use this class as action handler, so getActions supplies the
    // digit shortcuts to each of them.
    addActionHandler(this);
    VerticalLayout innerLayout = new VerticalLayout();
    innerLayout.setSizeFull();
    innerLayout.setMargin(false);
    setContent(innerLayout);
    extensionTable = new Table();
    extensionTable.setSizeFull();
    extensionTable.setImmediate(true);
    extensionTable.setSelectable(true);
    extensionTable.setMultiSelect(false);
    // Single selection with no null selection allowed, so once a row is chosen the user cannot
    // clear it from the table.
    extensionTable.setNullSelectionAllowed(false);
    extensionTable.addActionHandler(this);
    innerLayout.addComponent(extensionTable);

    extensionData = new BeanItemContainer<Extension>(Extension.class);
    extensionTable.setContainerDataSource(extensionData);

    // The generated hotKey column comes first; displayName and extensionNumber are Extension bean
    // properties read through the container.
    extensionTable.addGeneratedColumn("hotKey", new SelectHotKeyColunmGenerator());
    extensionTable.setVisibleColumns("hotKey", "displayName", "extensionNumber");
    extensionTable.setColumnHeaders(rootUI.__(I18N_KEY_SELECT_LABEL), rootUI.__(I18N_KEY_NAME_LABEL), rootUI.__(I18N_KEY_EXTENSION_LABEL));

    extensionTable.addValueChangeListener(new Property.ValueChangeListener()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void valueChange(Property.ValueChangeEvent event)
      {
        // Value changes made before setPresenter are not forwarded to anyone.
        if (presenter != null)
          presenter.selectionChanged();
      }
    });

  }

  public Table getExtensionTable()
  {
    return extensionTable;
  }

  public Extension getCurrentSelection()
  {
    // Returns null while nothing is selected.
    return (Extension) extensionTable.getValue();
  }

  private void selectValue(int index)
  {
    // Indexes past the end are ignored; for example digit 7 with five rows changes nothing.
    if (index < extensionData.size())
    {
      extensionTable.setValue(extensionData.getIdByIndex(index));
    }
  }

////////////////////////////////////////////////////////////////////////////
  /*
   * selects the given extension if it is in the container,
   * otherwise keeps a still valid selection or falls back to the first extension
   */

  private void defaultSelect(Extension ext)
  {
    if (ext != null)
    {
      // Finds the position in a copy of the container's item ids; -1 means the extension is not in
      // the container, and then the selection is left unchanged.
      int index = new ArrayList<>(extensionData.getItemIds()).indexOf(ext);
      if (index > -1)
        selectValue(index);
    }
    else
    // pick the first extension unless the current selection is still valid
    {
      // Falls back to the first row; with an empty container selectValue does nothing and the
      // value stays null.
      if(extensionTable.getValue() == null || !extensionData.containsId(extensionTable.getValue()))
        selectValue(0);

    }

  }

  /*
   * this method will re-assign extension hotkeys when extensions change or get re-ordered
   */
  private void reAssignHotKeys()
  {
    for (Map.Entry<Extension, Label> entry : extensionHotKeyLabels.entrySet())
    {
      // Example: an extension at index 3 shows "3", one at index 12 shows an empty label because
      // only 0 to 9 have shortcuts.
      int index = new ArrayList<>(extensionData.getItemIds()).indexOf(entry.getKey());
      entry.getValue().setValue(index < 10 ? String.valueOf(index) : "");
    }

  }

  public void loadExtensionCollection(IndexedCollection<Extension> extensions)
  {
    for (Extension extension : extensions)
    {
      addExtension(extension);
    }
  }

  /**
   * Replaces any earlier filter, so only one filter is active at a time.
   */
  public void setFilter(Container.Filter filter)
  {
    extensionData.removeAllContainerFilters();
    extensionData.addContainerFilter(filter);
  }

  private void addExtension(Extension extension)
  {
    extensionData.addBean(extension);
    // Adding a bean can shift the indexes of other rows, so every existing label is refreshed.
    reAssignHotKeys();
  }

  private void removeExtension(Extension extension)
  {
    extensionData.removeItem(extension);
    extensionHotKeyLabels.remove(extension);
    // sanitizeSelection drops the table value if it refers to the item just removed.
    extensionTable.sanitizeSelection();
    // make sure value is good
    reAssignHotKeys();
  }

  public void collectionChange(CollectionChangeEvent event)
  {
    // Events for other value types are ignored, and any event type other than ADD is handled as a
    // removal.
    if (!(event.getValue() instanceof Extension))
      return;
    Extension extension = (Extension) event.getValue();
    if (event.getType() == CollectionChangeEvent.Type.ADD)
      addExtension(extension);
    else
      removeExtension(extension);

  }

  public void propertyChange(PropertyChangeEvent event)
  {
    // Events from beans that the container does not currently show are ignored. Firing the value
    // change lets the table redraw that cell.
    if (extensionData.getItem(event.getSource()) == null)
      return;
    // Relies on the bean property being a MethodProperty so its value change can be fired for the
    // table cell.
    MethodProperty<?> property = (MethodProperty<?>) extensionData.getItem(event.getSource()).getItemProperty(event.getPropertyName());
    property.fireValueChange();
    // the container refreshes the changed property, hot keys stay as they are
  }

  public Action[] getActions(Object target, Object sender)
  {
    List<ExtensionSelectAction> actions = new ArrayList<ExtensionSelectAction>();
    // Builds ten fresh actions on every call, one per digit 0 to 9.
    for (int i = 0; i < 10; i++)
    {
      actions.add(new ExtensionSelectAction(i));
    }
    return actions.toArray(new ExtensionSelectAction[actions.size()]);
  }

  public void handleAction(Action action, Object sender, Object target)
  {
    // Actions of any other type are ignored.
    if (action instanceof ExtensionSelectAction)
      ((ExtensionSelectAction) action).fire();
  }

  private class ExtensionSelectAction extends ShortcutAction
  {
    private int number = -1;
    private static final long serialVersionUID = 1L;

    public ExtensionSelectAction(int number)
    {
      // The key code is KeyCode.NUM0 plus the digit with no modifier keys, so action 4 reacts to
      // NUM0 + 4.
      super(String.valueOf(number), null, KeyCode.NUM0 + number, null);
      this.number = number;
    }

    public void fire()
    {
      selectValue(number);
    }
  };

  public void selectExtension(Extension extension)
  {
    // With null this keeps a still valid selection or falls back to the first row.
    defaultSelect(extension);
  }

  private class SelectHotKeyColunmGenerator implements Table.ColumnGenerator
  {
    private static final long serialVersionUID = 1L;

    public Object generateCell(Table source, Object itemId, Object columnId)
    {
      // The label text comes from the row index at generation time; reAssignHotKeys updates it
      // after later adds and removes.
      int index = new ArrayList<>(extensionData.getItemIds()).indexOf(itemId);
      Label label = new Label(index < 10 ? String.valueOf(index) : "");
      // A regenerated cell replaces the earlier label for the same extension in the map.
      extensionHotKeyLabels.put((Extension) itemId, label);
      return label;
    }
  }

  @Override
  public void setPresenter(UserExtensionSelectionPresenter presenter)
  {
    this.presenter = presenter;
  }
}
