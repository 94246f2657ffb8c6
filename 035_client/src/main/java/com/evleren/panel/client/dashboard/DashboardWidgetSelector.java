/*
 * Builds the content of a widget-picker dialog: a category table on the left and, on the right, a
 * filter field above a scrollable list of widget types. Types arrive through the
 * WidgetTypeListener callbacks, registered while the component is attached, and are kept per
 * category in name-sorted sets plus one set under a localized "all" category. Clicking a category
 * replaces the list with one for that category's set, filtered by the current text. Each entry's
 * add button builds a widget through DashboardWidgetFactoryManager, places it in the destination
 * LeafArea, opens it and closes the dialog window.
 */
package com.evleren.panel.client.dashboard;

import com.vaadin.data.util.BeanContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.widget.type.WidgetType;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeListener;
import com.evleren.panel.client.dashboard.widget.type.WidgetTypeProviderManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container component that depends on registered {@link com.evleren.panel.client.dashboard.widget.type.WidgetTypeProvider}s to populate its
 * contents.
 */
public class DashboardWidgetSelector extends HorizontalLayout implements WidgetTypeListener, ItemClickEvent.ItemClickListener {

    private static final long serialVersionUID = -7972063600330555254L;
    private static final Logger logger = LoggerFactory.getLogger(DashboardWidgetSelector.class);

    private final ClientRootUI app;
    private final Window window;
    private final TextField filterField = new TextField();
    private final VerticalLayout rightLayout = new VerticalLayout();

    private final Table categoryTable = new Table();
    private final BeanContainer<String, Category> categoryContainer = new BeanContainer<String, Category>(Category.class);
    /**
     * Maps category name to its Category; the same names serve as item ids in categoryContainer
     * because of setBeanIdProperty below, so one string finds both.
     */
    private Map<String, Category> categories = new HashMap<String, Category>();

    /**
     * Each set uses alphaComparator, so two types whose names differ only in case count as one:
     * the second add is ignored, and a remove of either drops the entry.
     */
    private Map<Category, SortedSet<WidgetType>> widgetTypes = new HashMap<Category, SortedSet<WidgetType>>();

    private final Category allCategory;

    /**
     * The list currently shown on the right; the filter field acts only on it.
     */
    private WidgetTypeList lastList = null;

    /**
     * LeafArea that receives the widget built by an add button.
     */
    private final PortalDashboard.LeafArea destination;

    /*
        TODO: Custom Comparator that puts 'special' category first.
     */
    private static final java.util.Comparator<WidgetType> alphaComparator = new Comparator<WidgetType>() {
        // Case-insensitive name order, e.g. "alarm", "Clock", "zone" sort in that order.
        @Override
        public int compare(WidgetType o1, WidgetType o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    public DashboardWidgetSelector(final ClientRootUI app, Window window, PortalDashboard.LeafArea destination) {
        this.app = app;
        this.window = window;
        this.destination = destination;
        setSizeFull();
        addStyleName("dashboard-widget-type-dialog");

        // Item ids become each Category's name, which is why setValue below selects the all
        // category by its label and itemClick casts the id to String.
        categoryContainer.setBeanIdProperty("categoryName");
        categoryTable.setContainerDataSource(categoryContainer);
        categoryTable.setSelectable(true);
        categoryTable.setMultiSelect(false);
        categoryTable.addItemClickListener(this);
        categoryTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        categoryTable.setWidth("150px");
        categoryTable.setHeight("100%");

        addComponent(categoryTable);
        rightLayout.setSizeFull();

        // The all category exists before any type arrives, so every added type has a second set to
        // land in and the table starts with it selected.
        allCategory = new Category(app.__("com_evleren_panel_client_module_preference_ui_DashboardPreferenceComponent_AllWidgetsLabel"));
        categories.put(allCategory.getCategoryName(), allCategory);
        categoryContainer.addBean(allCategory);
        categoryTable.setValue(app.__("com_evleren_panel_client_module_preference_ui_DashboardPreferenceComponent_AllWidgetsLabel"));
        widgetTypes.put(allCategory, new TreeSet<WidgetType>(alphaComparator));

        filterField.setWidth("200px");
        filterField.setHeight("24px");
        filterField.setImmediate(true);
        filterField.addTextChangeListener(new FieldEvents.TextChangeListener() {
            private static final long serialVersionUID = -7891919149685532371L;

            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                applyFilter(event.getText());
            }
        });
        rightLayout.addComponent(filterField);
        rightLayout.setComponentAlignment(filterField, Alignment.MIDDLE_RIGHT);

        addComponent(rightLayout);
        // The right side takes all width left after the 150px category table.
        setExpandRatio(rightLayout, 1.0f);

        // Sizes the dialog window that hosts this selector.
        window.setWidth("800px");
        window.setHeight("600px");
        filterField.focus();
    }

    public ClientRootUI getApp() {
        return app;
    }

    /**
     * Creates a category the first time its name appears, then adds the type to its own set and to
     * the all set. Synchronized with widgetTypeRemove so the two callbacks never interleave on the
     * maps and container.
     */
    public synchronized void widgetTypeAdded(WidgetType type) {
        logger.debug("{}: Adding widget type: {}", app, type);
        if(!categories.containsKey(type.getCategory())) {
            // Create new category
            Category cat = new Category(type.getCategory());
            categories.put(type.getCategory(), cat);
            categoryContainer.addBean(cat);
            widgetTypes.put(cat, new TreeSet<WidgetType>(alphaComparator));
        }

        Category category = categories.get(type.getCategory());
        widgetTypes.get(category).add(type);
        widgetTypes.get(allCategory).add(type);
    }

    /**
     * Types whose category is unknown are ignored. The all set always loses the type; when the
     * category's own set becomes empty, its table row, name entry and set are all removed.
     */
    public synchronized void widgetTypeRemove(WidgetType type) {
        if(!categories.containsKey(type.getCategory())) {
            return;
        }
        logger.debug("{}: Removing widget type: {}", app, type);
        Category category = categories.get(type.getCategory());
        SortedSet<WidgetType> categoryTypes = widgetTypes.get(category);
        categoryTypes.remove(type);
        widgetTypes.get(allCategory).remove(type);
        if(categoryTypes.isEmpty()) {
            categoryContainer.removeItem(type.getCategory());
            categories.remove(type.getCategory());
            widgetTypes.remove(category);
        }
    }

    @Override
    public void attach() {
        super.attach();
        // The list is built from the live all set as it stands now; types added later appear only
        // once a filter change or category click rebuilds the panels.
        WidgetTypeProviderManager.registerWidgetTypeListener(this);
        lastList = new WidgetTypeList(widgetTypes.get(allCategory));
        rightLayout.addComponent(lastList);
        rightLayout.setExpandRatio(lastList, 1.0f);

    }

    @Override
    public void detach() {
        super.detach();
        // Stops receiving type events once the selector leaves the UI.
        WidgetTypeProviderManager.unregisterWidgetTypeListener(this);
    }

    private void applyFilter(String filterText) {
        if(lastList != null) {
            lastList.applyFilter(filterText);
        }
    }

    public class Category {

        private final String categoryName;

        private Category(String name) {
            categoryName = name;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        // Item ids are category names, so this maps the clicked row back to its Category.
        String categoryId = (String) event.getItemId();
        Category cat = categories.get(categoryId);
        /*
            TODO: Doing it like this is lazy. Have the add/remove widget events create/destroy the widget panels and
            create a container per category that uses them.
         */
        if(lastList != null) {
            rightLayout.removeComponent(lastList);
            lastList = null;
        }
        // The new list wraps the live set for that category and is immediately filtered with the
        // text already in the field, so switching categories keeps the filter.
        lastList = new WidgetTypeList(widgetTypes.get(cat));
        lastList.applyFilter(filterField.getValue());
        rightLayout.addComponent(lastList);
        rightLayout.setExpandRatio(lastList, 1.0f);
    }

    /**
     * Shows one WidgetTypePanel per type; it keeps the given collection so applyFilter can
     * re-render from its current contents.
     */
    private class WidgetTypeList extends Panel {
        private static final long serialVersionUID = -7283318489059481131L;

        private final VerticalLayout rootLayout;
        private final Collection<WidgetType> types;

        public WidgetTypeList(Collection<WidgetType> types) {

            // Turns on the margin of the enclosing selector layout, not of this panel.
            DashboardWidgetSelector.this.setMargin(true);
            setSizeFull();
            addStyleName("light");
            addStyleName("widget-type-list");

            this.types = types;

            rootLayout = new VerticalLayout();
            rootLayout.setWidth("100%");
            rootLayout.setMargin(true);
            rootLayout.setSpacing(true);

            setContent(rootLayout);

            for(WidgetType type : types) {
                rootLayout.addComponent(new WidgetTypePanel(type));
            }
        }

        /**
         * Rebuilds all panels, keeping types whose name contains the text case-insensitively; e.g.
         * "clo" keeps "Clock", and an empty filter keeps every type.
         */
        public void applyFilter(String filterText) {
            rootLayout.removeAllComponents();

            for(WidgetType type : types) {
                if(type.getName().toLowerCase().contains(filterText.toLowerCase())) {
                    rootLayout.addComponent(new WidgetTypePanel(type));
                }
            }
        }
    }

    /**
     * One card per widget type, showing name, description, an optional options component and an
     * add button.
     */
    private class WidgetTypePanel extends Panel {
        private static final long serialVersionUID = -4557755562777455413L;

        private final VerticalLayout rootLayout = new VerticalLayout();
        private final Label nameLabel = new Label();
        private final Label descLabel = new Label();
        private final Button addButton = new Button(app.__("com_evleren_panel_client_module_preference_ui_DashboardPreferenceComponent_AddToDashboardLabel"));

        public WidgetTypePanel(final WidgetType widgetType) {
            setWidth("100%");
            setHeight(null);

            addStyleName("widget-type");

            rootLayout.setSizeFull();
            rootLayout.setMargin(true);

            setContent(rootLayout);

            nameLabel.addStyleName("h2");
            nameLabel.addStyleName("widget-type-name");
            nameLabel.setValue(widgetType.getName());
            rootLayout.addComponent(nameLabel);

            descLabel.setValue(widgetType.getDescription());
            descLabel.addStyleName("widget-type-desc");
            rootLayout.addComponent(descLabel);

            // Only added when the type supplies one.
            Component optionsComponent = widgetType.getOptionsComponent();
            if(optionsComponent != null) {
                rootLayout.addComponent(optionsComponent);
            }

            addButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -2245048560546320942L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // buildWidget throws IllegalStateException when no factory of that name is
                    // registered, before the area or window is touched.
                    DashboardWidget widget = DashboardWidgetFactoryManager.buildWidget(app, widgetType.getFactoryName(), widgetType.getFactoryConfiguration());
                    // TODO: Put the chosen WidgetType in a model candidate and have the dashboard react to that. Better than reaching in here.
                    destination.setWidget(widget);
                    widget.open();
                    app.removeWindow(window);
                }
            });
            addButton.addStyleName("widget-type-add-button");
            rootLayout.addComponent(addButton);
            rootLayout.setComponentAlignment(addButton, Alignment.MIDDLE_RIGHT);
        }
    }

}
