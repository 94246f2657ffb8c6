/*
 * Shows a window where client preferences, grouped by category, are edited and saved. While the
 * window is attached, an OSGi service tracker follows component factories with a given factory
 * property and creates one component instance per factory, passing it the root UI and this window
 * as "display". Those instances then call addClientPreference and removeClientPreference, which
 * lazily create one panel per category and stack the panels, sorted by translated title, in the
 * scrollable right side. A table on the left lists the categories. The save button validates every
 * category panel first, and only then saves each preference and closes the window.
 */
package com.evleren.panel.client.preferences;

import com.vaadin.data.Validatable;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.client.preferences.ClientPreference;
import com.evleren.panel.lib.client.preferences.ClientPreferenceCategory;
import com.evleren.panel.lib.client.preferences.ClientPreferenceDisplay;

import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPreferencesDialog extends Window implements ItemClickEvent.ItemClickListener, ClientPreferenceDisplay, Button.ClickListener {
    private static final long serialVersionUID = 732147378834225500L;

    private final static Logger logger = LoggerFactory.getLogger(UserPreferencesDialog.class);

    private static final String I18N_KEY_TITLE = "com.evleren.panel.client.preferences.dialog_title";
    private static final String I18N_KEY_SAVE_CAPTION = "com.evleren.panel.client.preferences.dialog_save_caption";

    private final ClientRootUI rootUI;
    /**
     * Null until attach opens a tracker and again after detach; it also stays null if the filter
     * cannot be built.
     */
    private ServiceTracker<ComponentFactory, ComponentFactory> serviceTracker;
    /**
     * Links each tracked factory reference to the component instance created for it, so removal
     * can dispose exactly that instance.
     */
    private Map<ServiceReference<ComponentFactory>, ComponentInstance> serviceReferences = new HashMap<>();

    // Layout components
    private final HorizontalLayout rootLayout;
    private final Table categoryTable;
    private final BeanItemContainer<ClientPreferenceCategory> categoryContainer;
    private final VerticalLayout rightLayout;
    private final Panel preferencePanel;
    private final VerticalLayout preferenceLayout;

    /**
     * One panel per category, filled lazily by getCategoryPanel; its values are what the save
     * button validates and saves.
     */
    private final Map<ClientPreferenceCategory, CategoryPanel> categories;

    public UserPreferencesDialog(ClientRootUI rootUI) {
        this.rootUI = rootUI;

        categories = new HashMap<>();

        // Center the window and set the desired size
        center();
        setWidth("800px");
        setHeight("600px");
        addStyleName("user-preference-dialog");
        setCaption(rootUI.getLanguage().get(I18N_KEY_TITLE));

        // Create and add the main application layout
        rootLayout = new HorizontalLayout();
        rootLayout.setSizeFull();
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);
        rootLayout.addStyleName("user-preference-root-layout");
        setContent(rootLayout);

        // Item ids in this container are the category beans themselves, which is why itemClick and
        // the column generator can cast them back.
        categoryContainer = new BeanItemContainer<>(ClientPreferenceCategory.class);
        categoryTable = new Table();
        categoryTable.setContainerDataSource(categoryContainer);
        categoryTable.setSelectable(true);
        categoryTable.setMultiSelect(false);
        categoryTable.addItemClickListener(this);
        categoryTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        categoryTable.setWidth("150px");
        categoryTable.setHeight("100%");

        categoryTable.addGeneratedColumn("translatedTitle", new CategoryColumnGenerator());
        // Only the generated column is visible, so the bean's own properties never appear as
        // columns.
        categoryTable.setVisibleColumns("translatedTitle");

        rootLayout.addComponent(categoryTable);

        rightLayout = new VerticalLayout();
        rightLayout.setSizeFull();
        rootLayout.addComponent(rightLayout);
        // The right side takes all width left over after the 150px category table.
        rootLayout.setExpandRatio(rightLayout, 1.0f);

        preferencePanel = new Panel();
        preferencePanel.addStyleName("light");
        preferencePanel.setSizeFull();
        rightLayout.addComponent(preferencePanel);
        rightLayout.setExpandRatio(preferencePanel, 1.0f);

        preferenceLayout = new VerticalLayout();
        preferenceLayout.setWidth("100%");
        // An undefined height lets the layout grow with its category panels, so the enclosing
        // full-size panel scrolls instead of squeezing them.
        preferenceLayout.setHeight(null);
        preferencePanel.setContent(preferenceLayout);

        Button button = new Button();
        button.setCaption(rootUI.getLanguage().get(I18N_KEY_SAVE_CAPTION));
        button.setSizeUndefined();
        button.addClickListener(this);
        rightLayout.addComponent(button);
        // The preference panel took all the spare height, so the button sits alone at the bottom
        // right.
        rightLayout.setComponentAlignment(button, Alignment.BOTTOM_RIGHT);
    }

    @Override
    public void attach() {
        super.attach();

        BundleContext context = FrameworkUtil.getBundle(UserPreferencesDialog.class).getBundleContext();

        try {
            // Matches only services whose component.factory property equals this value; on a
            // syntax error the tracker stays null and no preferences appear.
            Filter filter = context.createFilter("(component.factory=com.evleren.panel.client.factory.user.preference)");

            serviceTracker = new ServiceTracker<>(context, filter, new UserPreferenceCustomizer());
            // Opening calls addingService for each matching service already registered, and again
            // for each one registered later.
            serviceTracker.open();
        } catch (InvalidSyntaxException e) {
            logger.error("Exception opening service tracker:", e);
        }
    }

    @Override
    public void detach() {
        super.detach();

        if (serviceTracker != null) {
            // Closing calls removedService for every tracked factory, disposing their instances;
            // clearing the field lets a later attach open a fresh tracker.
            serviceTracker.close();
            serviceTracker = null;
        }
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        ClientPreferenceCategory category = (ClientPreferenceCategory) event.getItemId();

        if (categories.containsKey(category)) {
        }
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        try {
            logger.debug("Validating preferences");
            // Every panel is validated before any is saved, so the first InvalidValueException
            // aborts the whole save.
            for (CategoryPanel panel : categories.values()) {
                panel.validate();
            }
        } catch (Validator.InvalidValueException e) {
            logger.info("Invalid value, not saving preferences: ", e);

            // The window stays open so the user can correct the invalid value.
            return;
        }

        logger.debug("Saving client preferences");
        // Failures of single preferences are caught inside CategoryPanel.save, so the window
        // closes even when some saves fail.
        for (CategoryPanel panel : categories.values()) {
            logger.debug("Saving panel: {}", panel.category.getTitleI18nKey());
            panel.save();
        }

        close();
    }

    @Override
    public void addClientPreference(ClientPreference preference) {
        CategoryPanel panel = getCategoryPanel(preference.getCategory());
        panel.addPreference(preference);
    }

    @Override
    public void removeClientPreference(ClientPreference preference) {
        CategoryPanel panel = getCategoryPanel(preference.getCategory());
        // The category is looked up or created exactly as when adding; panels and table rows
        // remain after their last preference is removed.
        panel.removePreference(preference);
    }

    /**
     * Synchronized on the dialog so that two tracker callbacks for the same new category cannot
     * create two panels for it.
     */
    private synchronized CategoryPanel getCategoryPanel(ClientPreferenceCategory category) {
        if (categories.containsKey(category)) {
            return categories.get(category);
        }

        CategoryPanel panel = new CategoryPanel(category);
        categoryContainer.addBean(category);
        // The first category ever added, when the container goes from 0 to 1 items, becomes the
        // selected table row.
        if (categoryContainer.size() == 1) {
            // This is the initial panel, display it
            categoryTable.setValue(category);
        }
        categories.put(category, panel);

        // Runs after each new category, so the panel stack is re-sorted every time one appears.
        updateCategoryDisplay();

        return panel;
    }

    /**
     * Updates the display containing all the categories. Sorts them by the title, i18n translation included.
     */
    private void updateCategoryDisplay() {
        // Categories whose translated titles differ only in case compare as equal here, so the set
        // keeps just one of them and only that one is repositioned.
        SortedSet<ClientPreferenceCategory> sorted = new TreeSet<>(new CategorySorter());
        sorted.addAll(categories.keySet());

        int index = 0;
        for (ClientPreferenceCategory category : sorted) {
            // Vaadin moves a component that is already in the layout to the given index, so each
            // pass reorders the existing panels; with "Display" and "Account", Account lands at
            // index 0 and Display at 1.
            preferenceLayout.addComponent(categories.get(category), index++);
        }
    }

    private ComponentFactory addProviderServiceReference(ServiceReference<ComponentFactory> reference) {
        logger.debug("Adding service reference for preference provider: {}", reference);
        // These become component properties of the new instance, which is how a provider reaches
        // the root UI and this display.
        Dictionary<String, Object> overrides = new Hashtable<>();
        overrides.put("rootUI", rootUI);
        overrides.put("display", this);

        // getService raises the bundle's use count on the factory; removeProviderServiceReference
        // balances it with ungetService.
        ComponentFactory factory = FrameworkUtil.getBundle(getClass()).getBundleContext().getService(reference);
        ComponentInstance instance = factory.newInstance(overrides);
        serviceReferences.put(reference, instance);

        // Returning a non-null factory tells the tracker to keep tracking this service.
        return factory;
    }

    private void removeProviderServiceReference(ServiceReference<ComponentFactory> reference) {
        logger.debug("Removing service reference for preference provider: {}", reference);
        ComponentInstance instance = serviceReferences.remove(reference);
        instance.dispose();

        FrameworkUtil.getBundle(getClass()).getBundleContext().ungetService(reference);
    }

    /**
     * This class sorts the categories based on the names of them, i18n translation included.
     */
    private class CategorySorter implements Comparator<ClientPreferenceCategory> {
        @Override
        public int compare(ClientPreferenceCategory o1, ClientPreferenceCategory o2) {
            // Case-insensitive comparison of the translated titles, e.g. "apple" sorts before
            // "Banana".
            return rootUI.getLanguage().get(o1.getTitleI18nKey())
                    .compareToIgnoreCase(rootUI.getLanguage().get(o2.getTitleI18nKey()));
        }
    }

    /**
     * This class handles the table cells showing the translated version of the category names.
     */
    private class CategoryColumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1598415699484502183L;

        @Override
        public Object generateCell(Table table, Object itemId, Object columnId) {
            ClientPreferenceCategory category = (ClientPreferenceCategory) itemId;
            // The language lookup runs each time a cell is generated, so the text follows the UI's
            // current language.
            return rootUI.getLanguage().get(category.getTitleI18nKey());
        }
    }

    /**
     * Represents a category panel shown in the scrollable panel display
     */
    private class CategoryPanel extends Panel {
        private static final long serialVersionUID = 7268227530243325483L;

        private final ClientPreferenceCategory category;
        /**
         * Without a comparator the TreeSet uses natural ordering, so preferences must be
         * Comparable; that order also decides their order in the form.
         */
        private SortedSet<ClientPreference> preferences;
        private final FormLayout rootLayout;

        public CategoryPanel(ClientPreferenceCategory category) {
            this.category = category;

            setCaption(rootUI.getLanguage().get(category.getTitleI18nKey()));
            setWidth("100%");
            setHeight(null);

            rootLayout = new FormLayout();
            rootLayout.setMargin(true);
            setWidth("100%");
            setHeight(null);
            setContent(rootLayout);

            preferences = new TreeSet<>();
        }

        public void addPreference(ClientPreference preference) {
            preferences.add(preference);
            updateDisplay();
        }

        public void removePreference(ClientPreference preference) {
            preferences.remove(preference);
            // Only this preference's component is taken out of the form; the others keep their
            // places.
            rootLayout.removeComponent(preference.getComponent());
        }

        public void validate() {
            for (ClientPreference preference : preferences) {
                // Components that are not Validatable are never checked here.
                if (preference.getComponent() instanceof Validatable) {
                    ((Validatable) preference.getComponent()).validate();
                }
            }
        }

        public void save() {
            for (ClientPreference preference : preferences) {
                // Each preference is saved on its own, and any Throwable is only logged, so one
                // failure does not stop the rest.
                try {
                    logger.debug("Saving client preference: {}", preference);
                    preference.save();
                } catch (Throwable e) {
                    logger.warn("Exception saving preference: ", e);
                }
            }
        }

        private void updateDisplay() {
            int index = 0;
            for (ClientPreference preference : preferences) {
                // As with the category panels, re-adding at an index moves components already in
                // the form into the set's sorted order.
                rootLayout.addComponent(preference.getComponent(), index++);
            }
        }
    }

    private class UserPreferenceCustomizer implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {
        @Override
        public ComponentFactory addingService(ServiceReference<ComponentFactory> serviceReference) {
            return addProviderServiceReference(serviceReference);
        }

        @Override
        public void modifiedService(ServiceReference<ComponentFactory> serviceReference, ComponentFactory factory) {
        }

        @Override
        public void removedService(ServiceReference<ComponentFactory> serviceReference, ComponentFactory factory) {
            removeProviderServiceReference(serviceReference);
        }
    }
}
