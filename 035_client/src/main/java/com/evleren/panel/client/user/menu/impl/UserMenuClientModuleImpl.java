/*
 * Builds the user menu widget: a button showing the current user's name and translated status,
 * which toggles an overlay listing menu items grouped into sections. startup places the button in
 * the main workspace, listens for status changes on the user and on its status object, and opens a
 * service tracker that creates one provider component per matching factory, handing it rootUI and
 * this module. Providers then call addItem, updateItem and removeItem, whose layout changes run
 * through rootUI.access, as status refreshes do. Sections and items are kept in sorted sets by
 * sort order, and the layouts are rebuilt from them.
 */
package com.evleren.panel.client.user.menu.impl;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientUtils;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.ui.MainWorkspaceClientModule;
import com.evleren.panel.client.user.menu.UserMenuClientModule;
import com.evleren.panel.client.user.menu.UserMenuItem;
import com.evleren.panel.client.user.menu.UserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuSection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User Menu is being displayed in the right bottom corner in the main workspace. It shows the current user's
 * status. If clicked, it displays a user menu with menu items organized in menu sections. 
 */
public class UserMenuClientModuleImpl extends BaseClientModule implements Button.ClickListener, UserMenuClientModule, PropertyChangeListener {

	private static final long serialVersionUID = -8013788104117938407L;

	private static final Logger logger = LoggerFactory.getLogger(UserMenuClientModuleImpl.class);
	
	/**
	 * Holds the status button as content and menuLayout as overlay, and is handed to the main
	 * workspace as the user menu component.
	 */
	private OverlayWrapper rootLayout;
	private Button baseButton; // displays current user name and status
	
	private VerticalLayout menuLayout; // displayed menu
	
	/**
	 * Links the service tracker to this module: each matching factory that appears yields a
	 * provider instance, and each that leaves has its instance disposed. Property changes on a
	 * factory are ignored.
	 */
	private class MenuItemServiceCustomizer implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {

		@Override
		public ComponentFactory addingService(ServiceReference<ComponentFactory> reference) {
			// The returned factory becomes the tracked object; a null return would make the
			// tracker skip the reference and never call removedService for it.
			return addMenuItemProviderServiceReference(reference);
		}

		@Override
		public void modifiedService(ServiceReference<ComponentFactory> reference, ComponentFactory service) {
		}

		@Override
		public void removedService(ServiceReference<ComponentFactory> reference, ComponentFactory service) {
			removeMenuItemProviderServiceReference(reference);
		}
	}

	private ServiceTracker<ComponentFactory, ComponentFactory> menuItemServiceTracker;
	
	/**
	 * One provider component instance per tracked factory reference, kept so it can be disposed
	 * when that factory leaves or the tracker closes.
	 */
	private final Map<ServiceReference<ComponentFactory>,ComponentInstance> menuItemProviders = new HashMap<>();
	
	/**
	 * sections gives display order and is only changed inside rootUI.access; menuSections finds
	 * the Section for a UserMenuSection and is filled on the calling thread in addItem.
	 */
	private final SortedSet<Section> sections = new TreeSet<>();
	private final Map<UserMenuSection,Section> menuSections = new HashMap<>();
	
	/**
	 * The status object this module currently listens to; updateUserStatus moves the listener when
	 * the user's status object is replaced.
	 */
	private UserStatus currentStatus = null;
	private User currentUser;
	
	private class Section extends VerticalLayout implements Comparable<Section> {

		private static final long serialVersionUID = 8580622914957699870L;
		
		private final UserMenuSection section;
		/**
		 * items gives order and membership, menuItems maps each item to its row. The TreeSet
		 * compares by getSortOrder, so within one section two items with the same sort order count
		 * as one and addItem skips the second.
		 */
		private final SortedSet<UserMenuItem> items = new TreeSet<>();
		private final Map<UserMenuItem, MenuItem> menuItems = new HashMap<>();
		
		/**
		 * Creates a new user menu section. It needs to be added manually to the layout.
		 * @param section
		 */
		public Section(UserMenuSection section) {
			this.section = section;
			addStyleName("user-menu-section");
		}
		
		@Override
		public int compareTo(Section o) {
			// Sections with sort orders 1 and 5 give -4, so the first is shown above the second.
			return section.getSortOrder() - o.section.getSortOrder();
		}
		
		public void addItem(UserMenuItem item) {
			// A duplicate by sort order returns here, so no second row is made and no rebuild
			// happens.
			if (items.contains(item)) return;
			items.add(item);
			menuItems.put(item, new MenuItem(item));
			updateItems();
		}
		
		public void removeItem(UserMenuItem item) {
			items.remove(item);
			menuItems.remove(item);
			updateItems();
		}
		
		public void updateItem(UserMenuItem item) {
			// Refreshes only the row's description, icon and text; the row keeps its position even
			// if the item's sort order has changed, and unknown items are ignored.
			if (menuItems.containsKey(item))
				menuItems.get(item).update();
		}
		
		private void updateItems() {
			// Clears and re-adds every row so the layout follows the TreeSet order after each
			// insert or removal.
			removeAllComponents();
			
			for (UserMenuItem item : items) {
				addComponent(menuItems.get(item));
			}
		}
		
		/**
		 * A 20px row with a 16px icon at the left edge and the text starting 20px in; a click
		 * anywhere on the row runs the item's action.
		 */
		private class MenuItem extends AbsoluteLayout implements LayoutEvents.LayoutClickListener {

			private static final long serialVersionUID = 7415059725052707648L;
			
			private final UserMenuItem item;
			private final Embedded icon;
			private final Label label;
			
			public MenuItem(UserMenuItem item) {
				this.item = item;
				setDescription(item.getDescription());
				setWidth("100%");
				setHeight("20px");
				addStyleName("user-menu-item");
				
				icon = new Embedded();
				icon.setWidth("16px");
				icon.setHeight("16px");
				// Without an icon the embedded stays empty but keeps its 16px, so labels stay
				// aligned.
				if (item.getIcon() != null)
					icon.setSource(item.getIcon());
				addComponent(icon, "left: 0px;");
				
				label = new Label(item.getText());
				label.setSizeUndefined();
				label.addStyleName("user-menu-item-label");
				addComponent(label, "left: 20px; right: 0px;");
				
				addLayoutClickListener(this);
			}

			public void update() {
				setDescription(item.getDescription());
				icon.setSource(item.getIcon());
				label.setValue(item.getText());
			}

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				item.onClick();
				// Hides the overlay after the action runs, so the menu closes on each selection.
				rootLayout.setOverlayVisible(false);
			}
		}
	}
	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		
		rootLayout = new OverlayWrapper();
		MainWorkspaceClientModule mainWorkspace = rootUI.getModule(MainWorkspaceClientModule.class);
		// Without a main workspace the menu is still built but not placed anywhere; the error is
		// only logged.
		if (mainWorkspace != null)
			mainWorkspace.setUserMenuComponent(rootLayout);
		else
			logger.error("Cannot load main workspace.");
		
		// get user status or register as watcher
		currentUser = rootUI.getCurrentUser();

		baseButton = new Button();
		baseButton.addStyleName("user-menu-button");
		baseButton.addClickListener(this);
		rootLayout.setContent(baseButton);
		updateUserStatus();
		
		menuLayout = new VerticalLayout();
		menuLayout.setHeight(null);
		menuLayout.setWidth("200px");
		menuLayout.addStyleName("user-menu");
		menuLayout.setMargin(true);
		
		rootLayout.setSizeUndefined();
		rootLayout.addStyleName("user-menu-wrapper");
		rootLayout.setOverlay(menuLayout);
		rootLayout.setAlign(Alignment.BOTTOM_RIGHT);
		rootLayout.setOverlayAlign(Alignment.TOP_RIGHT);
		rootLayout.setY(10);
		rootLayout.setOverlayVisible(false);
		rootLayout.setHideOnClick(true);
		
		// The first call registered the listener on the status object; this call finds the same
		// object, so it only refreshes caption and icon.
		updateUserStatus();
		// Replacing the user's status object fires this event, letting updateUserStatus move its
		// listener to the new object.
		currentUser.addPropertyChangeListener("userStatus", this);
		
		// initialize menu item factory listener
		logger.debug("Initializing service tracker.");
		// Matches services registered under the provider factory name; open() also picks up those
		// already registered.
		String filter = "(component.factory=" + UserMenuItemProvider.FACTORY_NAME + ")";
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        try {
            Filter filterObj = bundleContext.createFilter(filter);
            menuItemServiceTracker = new ServiceTracker<ComponentFactory,ComponentFactory>(bundleContext, filterObj, new MenuItemServiceCustomizer());
            menuItemServiceTracker.open();
        } catch (InvalidSyntaxException e) {
            logger.error("Exception creating service tracker for user menu items: ", e);
        }
	}
	
	@Override
	public void shutdown(ComponentContext context) {
		// Unregisters from the user and its status before closing the tracker; closing calls
		// removedService for each tracked factory, which disposes its provider instance.
		currentUser.removePropertyChangeListener("userStatus", this);
		currentStatus.removePropertyChangeListener(this);
		currentStatus = null;
		
		if (menuItemServiceTracker != null) {
			menuItemServiceTracker.close();
			menuItemServiceTracker = null;
		}
		
		rootUI.getModule(MainWorkspaceClientModule.class)
				.setUserMenuComponent(null);
		
		super.shutdown(context);
	}

	@Override
	public void addItem(final UserMenuItem item) {
		// The section is created and mapped on the calling thread so the item task below can look
		// it up; if two items of a new section arrive in turn, the second finds the Section in
		// menuSections and no second one is made. Adding it to the sorted set and rebuilding the
		// menu happen inside rootUI.access.
		final UserMenuSection menuSection = item.getMenuSection();
		if (!menuSections.containsKey(menuSection)) {
			final Section section = new Section(menuSection);
			menuSections.put(menuSection, section);
			
			rootUI.access(new Runnable() {
				@Override
				public void run() {
					sections.add(section);
					updateMenuSections();
				}
			});
		}

		rootUI.access(new Runnable() {
			@Override
			public void run() {
				Section section = menuSections.get(menuSection);
				section.addItem(item);
			}
		});
	}

	@Override
	public void removeItem(final UserMenuItem item) {
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				// Items whose section was never registered are ignored; a section left empty stays
				// in the menu.
				if (menuSections.containsKey(item.getMenuSection())) {
					menuSections.get(item.getMenuSection()).removeItem(item);
				}
				
			}
		});
	}

	@Override
	public void updateItem(final UserMenuItem item) {
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				menuSections.get(item.getMenuSection()).updateItem(item);				
			}
		});
	}

	private void updateUserStatus() {
		// Compares by reference: only when the user holds a different status object is the
		// listener moved from the old one to the new one, so repeated calls never register twice.
		if (currentStatus != getUser().getUserStatus()) {
			if (currentStatus != null) {
				currentStatus.removePropertyChangeListener(this);
			}
			currentStatus = getUser().getUserStatus();
			if (currentStatus != null) {
				currentStatus.addPropertyChangeListener(this);
			}
		}

		baseButton.setCaption(getUser().getDisplayedName() + " - " + 
				ClientUtils.getTranslatedUserStatusName(rootUI, currentStatus));
		
		// A note counts as shown when the note text is non-empty or a return time other than -1 is
		// set. For a status of type T the icon is images/user_status_T_note.png with a note and
		// images/user_status_T.png without.
		boolean showNote = !currentStatus.getNote().equals("") ||
				currentStatus.getReturnTime() != -1;
		
		baseButton.setIcon(new ThemeResource("images/user_status_" + 
				currentStatus.getType() + (showNote ? "_note" : "") + ".png"));
	}
	
	private void updateMenuSections() {
		menuLayout.removeAllComponents();
		// Adds a separator after each section and then removes the last one, so rules appear only
		// between sections: sections A and B give A, rule, B. With no sections, last stays null
		// and the menu is left empty.
		Label last = null;
		for (Section section : sections) {
			menuLayout.addComponent(section);
			last = new Label("<hr />", ContentMode.HTML);
			last.setWidth("100%");
			last.setHeight("14px");
			last.addStyleName("user-menu-separator");
			menuLayout.addComponent(last);
		}
		if (last != null)
			menuLayout.removeComponent(last);
	}

	private User getUser() {
		return currentUser;
	}
	
	@Override
	public void buttonClick(Button.ClickEvent event) {
		// The status button opens the menu when it is closed and closes it when it is open.
		rootLayout.setOverlayVisible(!rootLayout.isOverlayVisible());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Called for the user's userStatus property and for any property of the current status
		// object; the refresh runs through rootUI.access like the item changes.
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				updateUserStatus();					
			}
		});
	}
	
	/**
	 * Creates a new UserMenuItemProvider for this view, wrapped in a ComponentInstance.
	 * 
	 * @param reference the service reference with a newly added UserMenuItemProvider.
	 * @return the factory to get service instances from.
	 */
	@SuppressWarnings("unchecked")
	private ComponentFactory addMenuItemProviderServiceReference(ServiceReference<ComponentFactory> reference) {
		logger.debug("Adding menu item provider service reference: {}", reference);
		
		// These are the two properties BaseUserMenuItemProvider.startup reads; it throws
		// IllegalArgumentException when either is missing or of the wrong type.
		Dictionary<String,Object> props = new Hashtable<String,Object>();
		props.put(UserMenuItemProvider.PROPERTY_ROOT_UI, rootUI);
		props.put(UserMenuItemProvider.PROPERTY_DISPLAY, this);
		
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		// getService takes a use of the factory, which removeMenuItemProviderServiceReference
		// gives back with ungetService.
		ComponentFactory factory = bundleContext.getService(reference);
		
		// Each started module gets its own provider instance, so one factory yields one provider
		// per module.
		ComponentInstance instance = factory.newInstance(props);
		
		menuItemProviders.put(reference, instance);
		
		return factory;
	}
	
	private void removeMenuItemProviderServiceReference(ServiceReference<ComponentFactory> reference) {
		logger.debug("Removing menu item provider service reference: {}", reference);
		
		// Disposes the provider instance before giving back the factory it came from.
		ComponentInstance instance = menuItemProviders.remove(reference);
		instance.dispose();
		
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        bundleContext.ungetService(reference);
	}

	@Override
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	@Override
	public Class<?> getClassReference() {
		// Reports the interface, not this class, as the module's type.
		return UserMenuClientModule.class;
	}
}
