/*
 * A Vaadin component that lists parking lots in a single-select table under a search field. Typing
 * narrows the list to names that start with the typed text, and the arrow keys move the selection
 * while focus stays in the field. Each item is wrapped in a DisplayParkingLotSelectionItem bean
 * and kept in a BeanItemContainer. One ParkingLotFilter instance holds the search text plus an
 * optional extra filter. refresh re-applies that filter, selects the first visible row and focuses
 * the search field, so any change to the data or the text resets the selection to the first match.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.vaadin.ui.KeyAction;

import java.util.Set;

public class ParkingLotSelectionPanel extends CustomComponent implements
        ClientView<CustomComponent, ParkingLotSelectionPanel, ParkingLotSelectionPresenter>, FieldEvents.TextChangeListener {

    private static final long serialVersionUID = -3264079301111123059L;

    private static final String I18N_KEY_PARKINGLOT_LABEL = "com_evleren_panel_client_pbx_action_ui_ParkingLotSelectionPanel_ParkinLotLabel";
    private static final String I18N_KEY_SEARCH_LABEL = "com_evleren_panel_client_pbx_action_ui_ParkingLotSelectionPanel_SearchLabel";
    private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_client_pbx_action_ui_ParkingLotSelectionPanel_NameLabel";

    private final ClientRootUI rootUI;
    private final Table parkingLotTable;
    private final TextField filterField;
    /**
     * Item ids in this container are the wrapper beans, not the ParkingLotSelectionItem objects
     * they wrap.
     */
    private final BeanItemContainer<DisplayParkingLotSelectionItem> displayParkingLotData;
    private final ParkingLotFilter parkingLotFilter;

    /**
     * Starts empty. Every name starts with an empty string, so no text filtering happens until the
     * user types.
     */
    private String currentFilterValue = "";

    public ParkingLotSelectionPanel(ClientRootUI rootUI) {
        this.rootUI = rootUI;
        setSizeFull();

        Panel wrapperPanel = new Panel(rootUI.__(I18N_KEY_PARKINGLOT_LABEL));
        wrapperPanel.setSizeFull();
        setCompositionRoot(wrapperPanel);

        VerticalLayout innerLayout = new VerticalLayout();
        wrapperPanel.setContent(innerLayout);
        innerLayout.setSizeFull();
        innerLayout.setMargin(false);

        // Insert filter into ParkingLot Select Panel.
        filterField = new TextField();
        filterField.setInputPrompt(rootUI.__(I18N_KEY_SEARCH_LABEL));
        // Immediate mode sends text changes to the server as the user types, which is what drives
        // textChange.
        filterField.setImmediate(true);
        filterField.setWidth("100%");
        filterField.addTextChangeListener(this);
        innerLayout.addComponent(filterField);

        // 38 = arrow up, 40 = arrow down
        addFilterFieldKeyActionListener(38, new int[]{}, new UpKeyAction());
        addFilterFieldKeyActionListener(40, new int[]{}, new DownKeyAction());

        parkingLotFilter = new ParkingLotFilter();

        parkingLotTable = new Table();
        parkingLotTable.setSizeFull();
        parkingLotTable.setImmediate(true);
        parkingLotTable.setSelectable(true);
        parkingLotTable.setMultiSelect(false);
        // Exactly one row can be selected, and a click cannot clear it, so the selection changes
        // only through code, clicks on other rows or the arrow keys.
        parkingLotTable.setNullSelectionAllowed(false);
        innerLayout.addComponent(parkingLotTable);
        // The table takes all the height the search field does not use.
        innerLayout.setExpandRatio(parkingLotTable, 1f);

        displayParkingLotData = new BeanItemContainer<DisplayParkingLotSelectionItem>(DisplayParkingLotSelectionItem.class);
        parkingLotTable.setContainerDataSource(displayParkingLotData);
        // displayName is the bean property read through getDisplayName, so each cell shows that
        // Label.
        parkingLotTable.setVisibleColumns(new Object[]{"displayName"});
        parkingLotTable.setColumnHeaders(new String[]{rootUI.__(I18N_KEY_NAME_LABEL)});

        // The filter is attached once here. While it is attached, filterString is still null, so
        // only the visibility and extra-filter checks apply.
        displayParkingLotData.addContainerFilter(parkingLotFilter);
    }

    /**
     * Mark all text in the filterField as selected.
     *
     */
    public void selectAllFilterText() {
        filterField.selectAll();
    }

    @Override
    public void focus() {
        filterField.focus();
    }

    public void clear() {
        filterField.setValue("");
        // The filter is reset directly here rather than through textChange, which then refreshes
        // and selects the first row.
        currentFilterValue = "";
        filter(currentFilterValue);
    }

    public TextField getFilterField() {
        return filterField;
    }

    public ParkingLotSelectionItem getCurrentValue() {
        // Returns null when no row is selected.
        DisplayParkingLotSelectionItem item = (DisplayParkingLotSelectionItem) parkingLotTable.getValue();
        return item != null ? item.getParkingLotSelectionItem() 
                : null;
    }

    /**
     * Selects an item based on the index.
     *
     * @param index
     */
    private void selectValue(int index) {
        // getIdByIndex counts only rows that pass the filter. An index at or past the end is
        // ignored and the selection stays as it was.
        if (index < displayParkingLotData.size()) {
            parkingLotTable.setValue(displayParkingLotData.getIdByIndex(index));
        }
    }

    /**
     * Select the first item if there is one.
     *
     */
    private void defaultSelect() {
        // If the filter leaves no rows, the selection is cleared. Either way, focus goes back to
        // the search field.
        if (displayParkingLotData.size() > 0) {
            selectValue(0);
        } else {
            parkingLotTable.setValue(null);
        }

        focus();
    }

    public void setParkingLotSelectionData(Set<ParkingLotSelectionItem> parkingLotSelectionItems) {
        // New rows are added next to any rows already there, and one refresh follows the whole
        // batch.
        for (ParkingLotSelectionItem parkingLotSelectionItem : parkingLotSelectionItems) {
            displayParkingLotData.addBean(new DisplayParkingLotSelectionItem(parkingLotSelectionItem));
        }
        refresh();
    }

    public void addParkingLotSelectionItem(ParkingLotSelectionItem parkingLotSelectionItem) {
        // No refresh or default selection happens here, unlike in the set and remove methods.
        displayParkingLotData.addItem(new DisplayParkingLotSelectionItem(parkingLotSelectionItem));
    }

    public void removeParkingLotSelectionItem(ParkingLotSelectionItem parkingLotSelectionItem) {
        DisplayParkingLotSelectionItem itemToRemove = null;
        // Rows are found by equals on the wrapped item, because the container's ids are the
        // wrappers. Only the first match is taken.
        for (DisplayParkingLotSelectionItem displayParkingLotSelectionItem : displayParkingLotData.getItemIds()) {
            if (displayParkingLotSelectionItem.getParkingLotSelectionItem().equals(parkingLotSelectionItem)) {
                itemToRemove = displayParkingLotSelectionItem;
                break;
            }
        }

        // If no row matched, nothing changes and no refresh runs.
        if (itemToRemove != null) {
            displayParkingLotData.removeItem(itemToRemove);
            refresh();
        }
    }

    public void setFilter(Container.Filter filter) {
        // The new filter takes effect on the next refresh, which this method does not call.
        parkingLotFilter.setAdditionalFilter(filter);
    }

    /**
     * Force the parkingLotTable to refresh its view.
     *
     */
    public void refresh() {
        // Changing the container filter will trigger the view to refresh. Just remove and add the same instance filter.
        displayParkingLotData.removeContainerFilter(parkingLotFilter);
        displayParkingLotData.addContainerFilter(parkingLotFilter);
        // This resets the selection after every data or text change, even when the previously
        // selected row is still visible.
        defaultSelect();
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        // The text comes from the event, which carries what the user typed even when the field's
        // value has not been updated yet.
        currentFilterValue = event.getText();
        filter(currentFilterValue);
    }

    /**
     * Filter the parkingLotTable with value filterText.
     *
     * @param filterText
     */
    private void filter(String filterText) {
        parkingLotFilter.setFilterString(filterText);

        // Refresh the parkingLotTable.
        refresh();
    }

    /**
     * Each action is attached to the search field. It is set to stop propagation and prevent the
     * default, so the arrow keys move the table selection instead of doing anything else in the
     * field.
     */
    private void addFilterFieldKeyActionListener(int keycode, int[] modifierKey, KeyAction.KeyActionListener listener) {
        final KeyAction action = new KeyAction(keycode, modifierKey);
        action.addKeypressListener(listener);
        action.extend(filterField);
        action.setStopPropagation(true);
        action.setPreventDefault(true);
    }

    //**********************************************************************************************************************************
    // Inner Classes: key navigation and filtering of parking lots.
    //**********************************************************************************************************************************
    private class UpKeyAction implements KeyAction.KeyActionListener {

        private static final long serialVersionUID = -4552027420170214794L;

        public void keyPressed(final KeyAction.KeyActionEvent keyPressEvent) {
            DisplayParkingLotSelectionItem parkingLot = (DisplayParkingLotSelectionItem) parkingLotTable.getValue();
            // On the first visible row, prevItemId returns null and the selection stays put.
            DisplayParkingLotSelectionItem prevItem = (DisplayParkingLotSelectionItem) parkingLotTable.prevItemId(parkingLot);

            if (prevItem != null) {
                parkingLotTable.setValue(prevItem);
            }
        }
    }

    private class DownKeyAction implements KeyAction.KeyActionListener {

        private static final long serialVersionUID = -4552027420170214794L;

        public void keyPressed(final KeyAction.KeyActionEvent keyPressEvent) {
            DisplayParkingLotSelectionItem parkingLot = (DisplayParkingLotSelectionItem) parkingLotTable.getValue();
            // On the last visible row, nextItemId returns null and the selection stays put.
            DisplayParkingLotSelectionItem nextItem = (DisplayParkingLotSelectionItem) parkingLotTable.nextItemId(parkingLot);

            if (nextItem != null) {
                parkingLotTable.setValue(nextItem);
            }
        }
    }

    /**
     * This class helps filter the parking lots based on search criteria.
     *
     */
    private class ParkingLotFilter implements Container.Filter {

        private static final long serialVersionUID = 1L;

        private String filterString;
        private Container.Filter additionalFilter;

        public void setFilterString(String filterString) {
            this.filterString = filterString;
        }

        public void setAdditionalFilter(Container.Filter additionalFilter) {
            this.additionalFilter = additionalFilter;
        }

        @Override
        public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
            // The item id is cast to the wrapper bean, because the container uses the beans
            // themselves as ids.
            ParkingLotSelectionItem parkingLotSelectionItem
                    = ((DisplayParkingLotSelectionItem) itemId).getParkingLotSelectionItem();

            /*
             * Throw out:
             * - parking lots that the current user cannot view
             * - parking lots that DON'T pass the additional filter
             * - parking lots that DON'T match the filter string
             */
            if (!parkingLotSelectionItem.canView()
                    || (additionalFilter != null && !additionalFilter.passesFilter(itemId, item))
                    || (filterString != null && !parkingLotSelectionItem.getName().toLowerCase().startsWith(filterString.toLowerCase()))) {
                // Example: the search text "lot" keeps "Lot 2" and "LOT-A" but drops "Main lot",
                // because the match is a case-insensitive prefix. A null search text or a null
                // extra filter skips that check.
                return false;
            }

            return true;
        }

        @Override
        public boolean appliesToProperty(Object o) {
            return true;
        }
    }

    @Override
    public void setPresenter(ParkingLotSelectionPresenter presenter) {
    }

    //**********************************************************************************************************************************
    // Inner Class: DisplayParkingLotSelectionItem.
    //**********************************************************************************************************************************
    public class DisplayParkingLotSelectionItem {

        private final Label displayLabel;
        private final ParkingLotSelectionItem parkingLotSelectionItem;

        public DisplayParkingLotSelectionItem(ParkingLotSelectionItem parkingLotSelectionItem) {
            this.parkingLotSelectionItem = parkingLotSelectionItem;
            displayLabel = new Label(this.parkingLotSelectionItem.getName());
        }

        /**
         * The name is read again on every call and written into the same Label, so the cell
         * follows later name changes.
         */
        public Label getDisplayName() {
            displayLabel.setValue(parkingLotSelectionItem.getName());
            return displayLabel;
        }

        public void setDisplayName(Label displayLabel) {
            // do nothing... Cannot have just a getter.
        }

        public ParkingLotSelectionItem getParkingLotSelectionItem() {
            return parkingLotSelectionItem;
        }
    }
    
    /**
     * Of these methods, the panel itself calls canView, in the filter, and getName, for the label
     * and the prefix match.
     */
    public interface ParkingLotSelectionItem {

        boolean canView();

        String getName();

        void destroy();
        
        ParkingLot getParkingLot();
    }
}
