/*
 * A dashboard widget that shows every user except the current one in a box or list view, with
 * pluggable account filters and sort types. Provider managers report filters and sort types
 * through the listener callbacks, and the core model's "user" collection events add and remove
 * users. Users are kept in one set that is mirrored into the active view and the selected sort
 * type. The view type, sort type, sort direction and filter-bar visibility are kept in the shared
 * configuration map and restored by applyConfig and attach. The lockSort, lockSortSave and
 * shouldSave flags suppress sorting and saving while attach, detach and startup make selections
 * programmatically.
 */
package com.evleren.panel.client.core.dashboard;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.account.filter.UserAccountFilterListener;
import com.evleren.panel.client.account.filter.UserAccountFilterProviderManager;
import com.evleren.panel.client.account.filter.UserAccountFilterUpdateListener;
import com.evleren.panel.client.core.dashboard.ui.BoxUserDashboardView;
import com.evleren.panel.client.core.dashboard.ui.ListUserDashboardView;
import com.evleren.panel.client.core.dashboard.ui.MultiUserDashboardView;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.user.sort.UserSortType;
import com.evleren.panel.client.user.sort.UserSortTypeListener;
import com.evleren.panel.client.user.sort.UserSortTypeProviderManager;
import com.evleren.panel.client.user.sort.UserSortTypeUpdateListener;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiUsersDashboardWidget extends DashboardWidget implements
		UserAccountFilterListener, UserAccountFilterUpdateListener,
		CollectionChangeListener, UserSortTypeListener,
		UserSortTypeUpdateListener, Property.ValueChangeListener,
		Button.ClickListener {

	// user comparator
	private static class MultiUserComparator implements MultiUserDashboardView.UserComparator {
		private final UserSortType userSortType;
		private final boolean sortDescending;

		public MultiUserComparator(UserSortType userSortType,
				boolean sortDescending) {
			this.userSortType = userSortType;
			this.sortDescending = sortDescending;
		}

		@Override
		public int compare(User o1, User o2) {
			// Descending order swaps the arguments rather than negating the result, so a compare
			// value of Integer.MIN_VALUE cannot overflow on negation.
			if (sortDescending) {
				return this.userSortType.compare(o2, o1);
			}

			return this.userSortType.compare(o1, o2);
		}

		@Override
		public boolean isSortDescending() {
			return this.sortDescending;
		}

		@Override
		public String getSortTypeId() {
			return this.userSortType.getName();
		}
	}

	// constants
	private static final long serialVersionUID = 646663794360763953L;
	private static final String SORT_DIRECTION_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_MultiUsersDashboardWidget_SortDirectionDescriptionLabel";
	private static final String SORT_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_MultiUsersDashboardWidget_SortDescriptionLabel";
	private static final String I18N_KEY_TITLE = "com.evleren.panel.client.framework.dashboard.multiusers.title";
	private static final String I18N_KEY_FILTERED = "com.evleren.panel.client.framework.dashboard.multiusers.filtered";
	private static final String I18N_KEY_NONE_SORT_LABEL = "com_evleren_panel_client_module_dashboard_MultiUsersDashboardWidget_NoneSortLabel";
	private static final String I18N_KEY_USERS_LIST = "com.evleren.panel.client.dashboard.users.list";
	private static final String I18N_KEY_USERS_BOX = "com.evleren.panel.client.dashboard.users.box";

	// members
	// view type
	private MultiUserDashboardView.ViewType viewType = MultiUserDashboardView.ViewType.BOX;

	// users and filters
	private final Set<User> users = Collections
			.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
	/**
	 * TreeSet orders the filters by their natural ordering, so filters must be mutually
	 * comparable, and a filter comparing equal to one already present is not added.
	 */
	private final SortedSet<UserAccountFilter> userAccountFilters = new TreeSet<UserAccountFilter>();
	private HorizontalLayout actionBarLayout;

	// ui
	private MultiUserDashboardView view;
	private Button boxViewButton;
	private Button listViewButton;

	// sorter
	private final Map<String, UserSortType> sortTypeMap = new ConcurrentHashMap<>();
	private HorizontalLayout sortTypeLayout;
	private Button sortDirectionButton;
	private ComboBox sortTypeComboBox;
	private UserSortType currentSortType;
	/**
	 * While true, sort() returns without asking the view to re-sort.
	 */
	private boolean lockSort = false;
	private boolean sortDescending = true;
	/**
	 * While true, updateSortType still changes the comparator but does not write or save the sort
	 * type setting.
	 */
	private boolean lockSortSave = false;
	private final BeanItemContainer<UserSortTypeWrapper> sortTypeData = new BeanItemContainer<>(
			UserSortTypeWrapper.class);
	/**
	 * Maps each registered sort type to the one wrapper placed in the combo box, so selection and
	 * removal use the same item id.
	 */
	private final Map<UserSortType, UserSortTypeWrapper> sortTypeWrapperMap = new ConcurrentHashMap<>();
	/**
	 * The "no sorting" choice; its wrapper holds a null sort type, which updateSortType turns into
	 * a null comparator.
	 */
	private final UserSortTypeWrapper noneUserSortType = new UserSortTypeWrapper(
			null);

	// config vars
	private static final String FILTER_BAR_EXPANDED_VAR_NAME = "MultiUsersDashboardWidget.filterExpanded";
	private static final String SORT_DECENDING_VAR_NAME = "MultiUsersDashboardWidget.sortDecending";
	private static final String SORT_TYPE_VAR_NAME = "MultiUsersDashboardWidget.sortType";
	private static final String USER_VIEW_VAR_NAME = "MultiUsersDashboardWidth.view";

	// logging
	private static final Logger logger = LoggerFactory
			.getLogger(MultiUsersDashboardWidget.class);

	// state flags
	private boolean filtered = false;
	/**
	 * Gates saveConfiguration; attach and detach clear it so programmatic changes do not reach the
	 * dashboard module.
	 */
	private boolean shouldSave = true;

	private Panel userPanel;

	private Button settingsButton;

	// user sort type wrapper
	public class UserSortTypeWrapper {
		private final UserSortType userSortType;

		public UserSortTypeWrapper(UserSortType userSortType) {
			this.userSortType = userSortType;
		}

		public UserSortType getUserSortType() {
			return this.userSortType;
		}

		public String getName() {
			// Null type gives the translated none label; otherwise the translated i18n key if
			// present, else the raw sort type name.
			return this.userSortType != null ? this.userSortType.getI18nKey() != null ? rootUI
					.__(this.userSortType.getI18nKey()) : this.userSortType
					.getName() : rootUI
					.__(I18N_KEY_NONE_SORT_LABEL);
		}
	}

	/**
	 * Orders combo box entries by caption, with the none entry first: comparing the none wrapper
	 * with any real one returns -1, so a list of none, "Status", "Name" sorts to none, "Name",
	 * "Status".
	 */
	private class SortTypeSorter implements ItemSorter {
		private static final long serialVersionUID = 1L;

		/**
		 * Left empty because compare ignores property ids and directions.
		 */
		public void setSortProperties(Container.Sortable container,
				Object[] propertyId, boolean[] ascending) {
		}

		public int compare(Object itemId1, Object itemId2) {
			UserSortTypeWrapper w1 = (UserSortTypeWrapper) itemId1;
			UserSortTypeWrapper w2 = (UserSortTypeWrapper) itemId2;

			if (w1.getUserSortType() == null && w2.getUserSortType() == null) {
				return 0;
			} else if (w1.getUserSortType() != null
					&& w2.getUserSortType() == null) {
				return 1;
			} else if (w1.getUserSortType() == null
					&& w2.getUserSortType() != null) {
				return -1;
			} else {
				return w1.getName().compareTo(w2.getName());
			}
		}
	}

	@Override
	public void startup(Map<String, Object> properties) {
		super.startup(properties);
		// Everything below builds the layouts this widget reuses later; the sort controls are
		// created here but only placed into the action bar by rebuildActionBar.
		this.setCaption(rootUI.__(I18N_KEY_TITLE));

		// action bar (user filters)
		actionBarLayout = new HorizontalLayout();
		actionBarLayout.addStyleName("user-filter-bar");
		actionBarLayout.setMargin(true);
		actionBarLayout.setSpacing(true);
		actionBarLayout.setHeight(null);
		actionBarLayout.setWidth("100%");
		actionBarLayout.setVisible(false);
		// Pinned to the top; hidden until the filter toggle or the stored filter setting shows it.
		this.addComponent(actionBarLayout, "top:0;left:0;right:0;");

		// sort layout
		sortTypeLayout = new HorizontalLayout();
		sortTypeLayout.setSizeUndefined();
		sortTypeLayout.setMargin(false);
		sortTypeLayout.setSpacing(true);

		// sort direction button
		sortDirectionButton = new Button();
		sortDirectionButton.setWidth("20px");
		sortDirectionButton.setHeight("20px");
		sortDirectionButton.setDescription(rootUI
				.__(SORT_DIRECTION_DESCRIPTION_LABEL));
		sortDirectionButton.addStyleName("action");
		sortDirectionButton.addStyleName("action-button");
		sortDirectionButton.setIcon(new ThemeResource("images/descending.png"));
		sortDirectionButton.addClickListener(this);
		sortTypeLayout.addComponent(sortDirectionButton);
		sortTypeLayout.setComponentAlignment(sortDirectionButton,
				Alignment.MIDDLE_LEFT);

		// sort type combobox
		sortTypeComboBox = new ComboBox();
		sortTypeComboBox.setWidth("150px");
		sortTypeComboBox.setTextInputAllowed(false);
		sortTypeComboBox.setNullSelectionAllowed(false);
		sortTypeComboBox.setNewItemsAllowed(false);
		sortTypeComboBox.setImmediate(true);
		sortTypeComboBox.setContainerDataSource(sortTypeData);
		sortTypeComboBox.setItemCaptionPropertyId("name");
		sortTypeComboBox.setDescription(rootUI.__(SORT_DESCRIPTION_LABEL));
		sortTypeComboBox.addValueChangeListener(this);
		sortTypeLayout.addComponent(sortTypeComboBox);
		sortTypeLayout.setComponentAlignment(sortTypeComboBox,
				Alignment.MIDDLE_LEFT);

		// none sort type
		sortTypeData.addItem(noneUserSortType);
		// The none entry is added before the sorter is set; later additions re-sort through
		// addUserSortType.
		sortTypeData.setItemSorter(new SortTypeSorter());

		// the user panel
		userPanel = new Panel();
		userPanel.addStyleName("light");
		userPanel.setSizeFull();
		userPanel.addStyleName("user-set");
		// Fills the widget; the filter toggle and applyConfig move its top down 30 pixels when the
		// action bar is visible.
		this.addComponent(userPanel, "top:0;left:0;right:0;bottom:0;");

		// select none
		lockSort = true;
		lockSortSave = true;
		sortTypeComboBox.select(noneUserSortType);
		lockSort = false;
		lockSortSave = false;

		// Runs after the panels exist, because applyConfig repositions userPanel when the filter
		// bar is expanded.
		applyConfig();
	}

	// getters
	public String getTitle() {
		return rootUI.__(I18N_KEY_TITLE);
	}

	public void setMoving(boolean moving) {
		// Forwarded to the current view, if one has been built, so it can react while the widget
		// is being dragged.
		super.setMoving(moving);

		if (view != null) {
			view.setMoving(moving);
		}
	}

	public Component getHeaderComponent() {
		// Each call creates new header buttons and stores the view-type and settings buttons in
		// fields, which setViewType and the settings swap update later.
		HorizontalLayout result = new HorizontalLayout();

		// clickable
		result.addStyleName("v-portlet-header-clickable");
		result.setWidth(null);
		result.setHeight("28px");

		// box style
		boxViewButton = new Button();
		boxViewButton.setIcon(new ThemeResource("images/user-box-view-off.png"));
		boxViewButton.setDescription(rootUI
				.__(I18N_KEY_USERS_BOX));
		boxViewButton.setStyleName("link");
		boxViewButton.addStyleName("v-portlet-header-button");
		boxViewButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 7858140149089616457L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Passing false makes clicking the already active view type a no-op.
				setViewType(MultiUserDashboardView.ViewType.BOX, false);
			}
		});
		result.addComponent(boxViewButton);
		result.setComponentAlignment(boxViewButton, Alignment.TOP_RIGHT);

		// list style
		listViewButton = new Button();
		listViewButton
				.setIcon(new ThemeResource("images/user-list-view-off.png"));
		listViewButton.setDescription(rootUI
				.__(I18N_KEY_USERS_LIST));
		listViewButton.setStyleName("link");
		listViewButton.addStyleName("v-portlet-header-button");
		listViewButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 7858140149089616457L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				setViewType(MultiUserDashboardView.ViewType.LIST, false);
			}
		});
		result.addComponent(listViewButton);
		result.setComponentAlignment(listViewButton, Alignment.TOP_RIGHT);

		// spacer
		Label spacer = new Label();
		spacer.setWidth("16px");
		spacer.setHeight("20px");
		result.addComponent(spacer);
		result.setComponentAlignment(spacer, Alignment.TOP_RIGHT);

		// filter bar toggle button
		Button filterButton = new Button();
		filterButton.setIcon(new ThemeResource("images/magnifier.png"));
		filterButton.setStyleName("link");
		filterButton.addStyleName("v-portlet-header-button");
		filterButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 7858140149089616457L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Toggles the bar and moves the user panel's top between 0 and 30 pixels so the
				// bar does not overlap it, then stores the new state as "true" or "false".
				if (actionBarLayout.isVisible()) {
					actionBarLayout.setVisible(false);

					getPosition(userPanel).setTop(0.0F, Sizeable.Unit.PIXELS);
				} else {
					actionBarLayout.setVisible(true);

					getPosition(userPanel).setTop(30.0F, Sizeable.Unit.PIXELS);
				}

				configuration.put(FILTER_BAR_EXPANDED_VAR_NAME,
						Boolean.toString(actionBarLayout.isVisible()));

				save();
			}
		});
		result.addComponent(filterButton);
		result.setComponentAlignment(filterButton, Alignment.TOP_RIGHT);

		// settings button
		settingsButton = new Button();
		settingsButton.setIcon(new ThemeResource("images/settings.png"));
		settingsButton.addStyleName("link");
		settingsButton.addStyleName("v-portlet-header-button");
		settingsButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 6342895145959253715L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Opens the settings window held by the base class; the button is hidden by
				// setViewType when the view has no settings component.
				rootUI.addWindow(settingsWindow);
			}
		});
		result.addComponent(settingsButton);
		result.setComponentAlignment(settingsButton, Alignment.TOP_RIGHT);

		return result;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;

		refreshTitle();
	}

	private void addUser(final User user) {
		// Ignores users already present and the current user, so repeated ADD events or attach
		// rescans do not duplicate entries.
		if (users.contains(user)
				|| user.equals(rootUI.getCurrentUser())) {
			return;
		}

		logger.debug("Adding user: {}", user);

		users.add(user);
		if (view != null) {
			view.addUser(user);
		}

		// The selected sort type is given every user as well, since sort types track the users
		// they order.
		if (currentSortType != null) {
			currentSortType.addUser(user);
		}
	}

	private void removeUser(final User user) {
		// Removal runs in the reverse order of addUser: sort type, then view, then the set.
		if (currentSortType != null) {
			currentSortType.removeUser(user);
		}

		logger.debug("Removing user: {}", user);
		if (view != null) {
			view.removeUser(user);
		}

		users.remove(user);
	}

	private void addUserAccountFilter(final UserAccountFilter userAccountFilter) {
		logger.debug("Adding user account filter {}", userAccountFilter);

		userAccountFilters.add(userAccountFilter);
		// Subscribes so the filter's updates reach updateFilter.
		userAccountFilter.addUserAccountFilterUpdateListener(this);

		// The whole bar is rebuilt so filter components stay in the set's order.
		rebuildActionBar();
		if (view != null) {
			view.setUserAccountFilters(userAccountFilters);
		}
	}

	private void removeUserAccountFilter(final UserAccountFilter userAccountFilter) {
		logger.debug("Removing user account filter {}", userAccountFilter);

		this.userAccountFilters.remove(userAccountFilter);
		userAccountFilter.removeUserAccountFilterUpdateListener(this);

		rebuildActionBar();
		if (view != null) {
			view.setUserAccountFilters(userAccountFilters);
		}
	}

	private void refreshTitle() {
		final StringBuilder title = new StringBuilder();
		title.append(rootUI.__(I18N_KEY_TITLE));
		// With filtered true the caption becomes the title text, a space, then the filtered text.
		if (filtered) {
			title.append(' ');
			title.append(rootUI.__(I18N_KEY_FILTERED));
		}

		// The caption is set through rootUI.access because filter changes can arrive outside a UI
		// request.
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				setCaption(title.toString());
			}
		});
	}

	private void addUserSortType(UserSortType userSortType) {
		logger.debug("Adding user sort type {}", userSortType);

		UserSortTypeWrapper wrapper = new UserSortTypeWrapper(userSortType);

		// Sort types are also indexed by name so stored configuration values and setSortType can
		// find them; a later type with the same name replaces the earlier name entry.
		sortTypeWrapperMap.put(userSortType, wrapper);
		sortTypeData.addItem(wrapper);
		sortTypeMap.put(userSortType.getName(), userSortType);
		// The property id and direction are placeholders; SortTypeSorter ignores them and orders
		// by its own compare.
		sortTypeData.sort(new Object[] { "dummy" }, new boolean[1]);

		userSortType.addUserSortTypeUpdateListener(this);
	}

	private void removeUserSortType(final UserSortType userSortType) {
		logger.debug("Removing user sort type {}", userSortType);

		// remove listener
		userSortType.removeUserSortTypeUpdateListener(this);

		// check if selected
		if (userSortType.equals(((UserSortTypeWrapper) sortTypeComboBox
				.getValue()).getUserSortType())) {

			// select none
			sortTypeComboBox.select(noneUserSortType);
			if (view != null) {
				view.setUserComparator(null);
			}
		}

		// get wrapper
		UserSortTypeWrapper wrapper = sortTypeWrapperMap.get(userSortType);

		// remove
		sortTypeData.removeItem(wrapper);
		sortTypeWrapperMap.remove(userSortType);
		sortTypeMap.remove(userSortType.getName());
	}

	/**
	 * rebuild action bar
	 */
	private void rebuildActionBar() {
		logger.debug("Rebuilding action bar");

		// remove all components from action bar layout
		actionBarLayout.removeAllComponents();

		// add sort type
		actionBarLayout.addComponent(sortTypeLayout);
		actionBarLayout.setComponentAlignment(sortTypeLayout,
				Alignment.MIDDLE_LEFT);
		actionBarLayout.setExpandRatio(sortTypeLayout, 1f);

		// for each component
		for (UserAccountFilter filter : userAccountFilters) {

			// get filter ui component
			Component uicomp = filter.getFilterUIComponent(rootUI);
			if (uicomp != null) {
				uicomp.addStyleName("filter-component");

				actionBarLayout.addComponent(uicomp);
				actionBarLayout.setComponentAlignment(uicomp,
						Alignment.MIDDLE_RIGHT);
			}

			// load configuration
			filter.loadConfiguration(configuration);
		}
	}

	/**
	 * save configuration to dashboard configuration
	 */
	public void saveConfiguration() {
		// Skipped during attach and detach so programmatic selections are not written back.
		if (!shouldSave) {
			return;
		}

		// for each filter
		for (UserAccountFilter filter : userAccountFilters) {
			// Filters and the view write their own settings into the shared configuration before
			// the dashboard module saves it.
			filter.getConfiguration(configuration);
		}

		// get dashboard view configuration
		if (view != null) {
			view.getConfiguration(configuration);
		}

		DashboardClientModule dashboardClientModule = rootUI
				.getModule(DashboardClientModule.class);
		dashboardClientModule.save();
	}

	/**
	 * overview sort
	 */
	private void sort() {
		logger.debug("Sorting user overview widgets");

		// lockSort is checked before the combo value, so during attach and detach no sort reaches
		// the view.
		if (lockSort) {
			logger.debug("Aborting sort: locked");
			return;
		}

		UserSortType sortType = ((UserSortTypeWrapper) sortTypeComboBox
				.getValue()).getUserSortType();
		if (sortType == null) {
			logger.debug("Aborting sort: type none");

			return;
		}

		// sort
		if (view != null) {
			view.sortUsers();
		}
	}

	@Override
	public void attach() {
		super.attach();

		logger.debug("Attaching.");

		try {
			// user is moving
			if (moving) {
				logger.debug("Moving, aborting");
				return;
			}

			// prevent sort/save
			lockSort = true;
			shouldSave = false;

			// register listeners
			UserSortTypeProviderManager.registerListener(rootUI, this);
			UserAccountFilterProviderManager.registerListener(rootUI, this);
			rootUI.getModule(BaseModelClientModule.class)
					.getCoreModel().addCollectionChangeListener("user", this);

			// get current users
			for (User user : rootUI
					.getModule(BaseModelClientModule.class).getCoreModel()
					.getUsers()) {
				logger.debug("Found user: {}", user);

				// check if current owner
				if (user.equals(rootUI.getCurrentUser())) {
					continue;
				}

				addUser(user);
			}

			// get sort direction
			String sortDecendingValue = configuration
					.get(SORT_DECENDING_VAR_NAME);
			if (sortDecendingValue != null) {
				// Any stored value other than "true" (case ignored) gives ascending; a missing
				// value gives descending.
				sortDescending = Boolean.parseBoolean(sortDecendingValue);
			} else {
				sortDescending = true;
			}

			// update button
			sortDirectionButton
					.setIcon(new ThemeResource("images/"
							+ (sortDescending ? "descending" : "ascending")
							+ ".png"));

			// get sort type
			String sortTypeValue = configuration.get(SORT_TYPE_VAR_NAME);
			// The stored name is looked up in sortTypeMap; a name with no registered type,
			// including the "None" written for the empty choice when no type has that name,
			// selects none.
			if (sortTypeValue != null) {
				// get type
				UserSortType sortType = sortTypeMap.get(sortTypeValue);
				if (sortType != null) {
					sortTypeComboBox.select(sortTypeWrapperMap.get(sortType));
				} else {
					sortTypeComboBox.select(noneUserSortType);
				}
			} else {
				sortTypeComboBox.select(noneUserSortType);
			}

			// allow sort
			lockSort = false;

			// view type
			setViewType(viewType, true);

			// allow saves
			shouldSave = true;
		} catch (Throwable e) {
			// Any failure is logged and attach returns; shouldSave then stays false.
			logger.error("Throwable attaching multi users widget: ", e);
		}
	}

	@Override
	public void detach() {
		// Mirrors attach: during a move nothing is torn down.
		if (moving) {
			super.detach();
			return;
		}

		// prevent sorts
		lockSort = true;
		lockSortSave = true;
		shouldSave = false;

		// dispose filters
		for (UserAccountFilter filter : userAccountFilters) {
			filter.dispose();
		}

		// Cleared before the user loop so removeUser updates only the sort type and the set, not
		// the discarded view.
		view = null;

		// for each current user
		for (User user : rootUI
				.getModule(BaseModelClientModule.class).getCoreModel()
				.getUsers()) {
			// skip the current user
			if (user.equals(rootUI.getCurrentUser())) {
				continue;
			}

			// remove
			removeUser(user);
		}

		// unregister listeners
		rootUI.getModule(BaseModelClientModule.class)
				.getCoreModel()
				.removeCollectionChangeListener("user", this);
		UserAccountFilterProviderManager
				.unregisterListener(rootUI, this);
		UserSortTypeProviderManager.unregisterListener(rootUI,
				this);

		// detach
		super.detach();

		// allow sort/save
		shouldSave = true;
		lockSort = false;
		lockSortSave = false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * set overview style
	 * 
	 * @param viewType
	 *            the view type to show
	 * @param force
	 *            rebuild the view even if the type is unchanged
	 */
	private void setViewType(final MultiUserDashboardView.ViewType viewType, boolean force) {
		// Unless forced, choosing the current type does nothing, which keeps header clicks from
		// rebuilding the view.
		if (!force && viewType == this.viewType) {
			return;
		}

		// get old settings component
		final Component oldSettingsComponent = view != null ? view
				.getSettingsComponent() : null;

		// Icon updates run through rootUI.access; the active type gets the "on" image and the
		// other "off".
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				String icon = viewType == MultiUserDashboardView.ViewType.BOX ? "on" : "off";
				boxViewButton.setIcon(new ThemeResource(
						"images/user-box-view-" + icon + ".png"));

				icon = viewType == MultiUserDashboardView.ViewType.LIST ? "on" : "off";
				listViewButton.setIcon(new ThemeResource(
						"images/user-list-view-" + icon + ".png"));
			}
		});

		this.viewType = viewType;
		configuration.put(USER_VIEW_VAR_NAME, viewType.toString());
		// save() does nothing while shouldSave is false, as it is during attach.
		this.save();

		MultiUserDashboardView newView = null;
		if (viewType == MultiUserDashboardView.ViewType.BOX) {
			newView = new BoxUserDashboardView(rootUI);
		} else if (viewType == MultiUserDashboardView.ViewType.LIST) {
			newView = new ListUserDashboardView(rootUI);
		}

		// set view and widget
		view = newView;
		newView.setDashboardWidget(this);

		// get new settings component
		final Component newSettingsComponent = newView.getSettingsComponent();

		// begin initialization
		newView.setInitializing(true);

		for (User user : users) {
			newView.addUser(user);
		}

		// end initialization
		newView.setInitializing(false);

		// show
		final MultiUserDashboardView readyView = newView;
		// The finished view is shown, then given the filters, the current comparator or null for
		// none, and the configuration in one access block.
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				// set content
				userPanel.setContent(readyView);

				// set user account filters
				readyView.setUserAccountFilters(userAccountFilters);

				// set sort type
				readyView.setUserComparator(currentSortType != null ? new MultiUserComparator(
						currentSortType, sortDescending) : null);

				// set config
				readyView.setConfiguration(configuration);

				// replace settings
				if (oldSettingsComponent != null) {
					settingsLayout.removeComponent(oldSettingsComponent);
				}
				if (newSettingsComponent != null) {
					// The new settings component is inserted at index 0 of the settings layout,
					// and the settings button is shown only when such a component exists.
					settingsLayout.addComponent(newSettingsComponent, 0);
					settingsButton.setVisible(true);
				} else {
					settingsButton.setVisible(false);
				}
			}
		});
	}

	public void setSortType(String sortTypeName, boolean sortDescending) {
		// An unknown name or a type without a wrapper leaves selection and direction unchanged.
		UserSortType sortType = sortTypeMap.get(sortTypeName);
		if (sortType != null) {
			final UserSortTypeWrapper wrapper = sortTypeWrapperMap
					.get(sortType);
			if (wrapper != null) {
				// set sort direction
				this.sortDescending = sortDescending;

				// select sort type
				rootUI.access(new Runnable() {

					@Override
					public void run() {
						// setValue fires valueChange only when the selection changes, so
						// updateSortType is also called directly; updateSortDirection then applies
						// the icon, setting and comparator.
						sortTypeComboBox.setValue(wrapper);
						updateSortType();
						updateSortDirection();
					}
				});
			}
		}
	}

	private void updateSortType() {
		UserSortType newSortType = ((UserSortTypeWrapper) sortTypeComboBox
				.getValue()).getUserSortType();
		logger.debug("Sort type changed to: {}", newSortType);

		// first remove sorted data
		if (currentSortType != null) {
			// remove all sorted users
			for (User user : users) {
				currentSortType.removeUser(user);
			}
		}

		// select sort type
		currentSortType = newSortType;

		// set sort to view
		if (view != null) {
			// A new comparator is built from the current direction; a none selection passes null.
			view.setUserComparator(newSortType != null ? new MultiUserComparator(
					newSortType, sortDescending) : null);
		}

		// set configuration
		if (!lockSortSave) {
			// Stores the type name, or "None" for the empty choice.
			configuration.put(SORT_TYPE_VAR_NAME, newSortType != null ? newSortType.getName() : "None");
			this.save();
		}

		// add all users to new sort type
		if (newSortType != null) {
			// add all sorted users
			for (User user : users) {
				newSortType.addUser(user);
			}
		}
	}

	public void setSortDirection(boolean sortDescending) {
		this.sortDescending = sortDescending;

		// The field changes immediately; the icon, setting and comparator update through
		// rootUI.access.
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				updateSortDirection();
			}
		});
	}

	/**
	 * update sort direction
	 */
	private void updateSortDirection() {
		// update icon
		sortDirectionButton.setIcon(new ThemeResource("images/"
				+ (sortDescending ? "descending" : "ascending") + ".png"));

		// set configuration
		configuration.put(SORT_DECENDING_VAR_NAME, String.valueOf(sortDescending));
		this.save();

		// update sort
		if (view != null) {
			// The comparator is rebuilt because MultiUserComparator captures the direction when
			// created.
			view.setUserComparator(currentSortType != null ? new MultiUserComparator(
					currentSortType, sortDescending) : null);
		}
	}

	@Override
	public void onSettingsSave() {
		// The view can veto a settings save by returning false from settingsSaved.
		if (view != null && !view.settingsSaved()) {
			return;
		}

		super.onSettingsSave();
	}
	
	@Override
	protected void applyConfig() {
		// The stored view type is only remembered here; the view itself is built in attach.
		super.applyConfig();

		// retrieve overview view type
		String viewTypeVal = configuration.get(USER_VIEW_VAR_NAME);
		if (viewTypeVal != null) {
			// apply
			viewType = MultiUserDashboardView.ViewType.valueOf(viewTypeVal);
		}
		
		// retrieve filter bar configuration
		String filterExpanded = configuration.get(FILTER_BAR_EXPANDED_VAR_NAME);

		// expanded
		if (actionBarLayout != null) {
			// Skipped while the action bar is not yet built; only "true" (case ignored) shows it,
			// and then the user panel moves down 30 pixels.
			if (filterExpanded != null && Boolean.parseBoolean(filterExpanded)) {
				// make visible
				actionBarLayout.setVisible(true);
				
				getPosition(userPanel).setTop(30.0F, Sizeable.Unit.PIXELS);
			} else {
				// make not visible
				actionBarLayout.setVisible(false);
			}
		}
	}
	
	@Override
	public void userAccountFilterRegistered(UserAccountFilter filter) {
		try {
			// Failures while adding a filter are logged so one filter cannot stop the provider
			// callback.
			addUserAccountFilter(filter);
		} catch (Throwable e) {
			logger.error("Exception adding user account filter: ", e);
		}
	}

	@Override
	public void userAccountFilterUnregistered(UserAccountFilter filter) {
		removeUserAccountFilter(filter);
	}

	@Override
	public void updateFilter() {
		// A filter reported a change; the view re-applies the filters to its users.
		if (view != null) {
			view.filterUsers();
		}
	}

	@Override
	public void userSortTypeRegistered(UserSortType userSortType) {
		addUserSortType(userSortType);
	}

	@Override
	public void userSortTypeUnregistered(UserSortType userSortType) {
		removeUserSortType(userSortType);
	}

	@Override
	public void updateSort(final UserSortType requestor) {
		// Only a re-sort request from the selected type is acted on; with none selected the value
		// is null, so every request returns early.
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				// get filter sort type
				UserSortType sortType = ((UserSortTypeWrapper) sortTypeComboBox
						.getValue()).getUserSortType();

				// check if it is the requestor
				if (!requestor.equals(sortType)) {
					return;
				}

				// sort
				sort();
			}
		});
	}

	@Override
	public void save() {
		// Every save path goes through saveConfiguration and so respects shouldSave.
		saveConfiguration();
	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		// push to ui
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				User user = (User) event.getValue();
				if (event.getType() == CollectionChangeEvent.Type.ADD) {
					logger.debug("New user found: {}", user);

					addUser(user);
				} else {
					logger.debug("User removed: {}", user);

					removeUser(user);
				}
			}
		});
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		// Fired by the combo box for user choices and for programmatic select and setValue calls.
		updateSortType();
	}

	@Override
	public void buttonClick(Button.ClickEvent event) {
		// The direction button inverts the current direction.
		setSortDirection(!sortDescending);
	}	
	
	public static final String NAME = "com.evleren.panel.client.module.dashboard.MultiUsersDashboardWidget";
}
