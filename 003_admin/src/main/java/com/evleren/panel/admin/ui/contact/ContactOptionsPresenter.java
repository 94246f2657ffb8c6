/*
 * Builds and drives an admin panel for phone-book directories that the service counts as zombies.
 * One part picks and saves a propagation strategy (nothing, delete, or assign to a user). The
 * other part runs a one-off assign or delete on the current zombie directories after a
 * confirmation dialog. The presenter owns an inner Panel view and wires its fields with listeners,
 * while the view reads the presenter's rootUI and zombieCount to build captions. Construction
 * fills both user boxes, attaches listeners, refreshes the count, then selects the stored
 * strategy, which fires the listeners that set the save button state.
 */
package com.evleren.panel.admin.ui.contact;

import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.model.ModelAdminModule;
import com.evleren.panel.admin.phonebook.PhoneBookAdminService;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.contact.ContactConstants.PropagationStrategy;
import com.evleren.panel.lib.contact.ContactConstants.StrategyType;
import com.evleren.panel.lib.vaadin.ConfirmationDialog2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactOptionsPresenter {

	private final static String I18N_NOTIFY_ASSIGN = "com.evleren.panel.admin.ui.contact.notify_assign";
	private final static String I18N_YES = "com.evleren.panel.admin.ui.contact.yes";
	private final static String I18N_NO = "com.evleren.panel.admin.ui.contact.no";
	private final static String I18N_NOTIFY_AP1 = "com.evleren.panel.admin.ui.contact.notify_ap1";
	private final static String I18N_NOTIFY_AP2 = "com.evleren.panel.admin.ui.contact.notify_ap2";
	private final static String I18N_NOTIFY_AP3 = "com.evleren.panel.admin.ui.contact.notify_ap3";
	private final static String I18N_NOTIFY_DELETE = "com.evleren.panel.admin.ui.contact.notify_delete";
	private final static String I18N_NOTIFY_DP1 = "com.evleren.panel.admin.ui.contact.notify_dp1";
	private final static String I18N_NOTIFY_DP2 = "com.evleren.panel.admin.ui.contact.notify_dp2";
	private final AdministrationRootUI rootUI;

	private final ContactOptionsView view;

	private final PhoneBookAdminService phoneBookAdminService;

	/**
	 * Maps a user id to its configuration and is filled once by addUsers. Both combo boxes use
	 * these ids as item keys, so a box value is looked up here to get a display name.
	 */
	private final Map<String, UserConfiguration> userMap;

	/**
	 * Cached count of zombie directories, 0 until the first refresh in updateGUI.
	 */
	private int zombieCount = 0;
	/**
	 * Strategy currently chosen in the option group. It is set by initStrategy and by the option
	 * group listener, and read by save and by the user option listener.
	 */
	private StrategyType strategy;

	private final static Logger logger = LoggerFactory
			.getLogger(ContactOptionsPresenter.class);

	public ContactOptionsPresenter(AdministrationRootUI rootUI) {
		logger.debug("Constructing.");
		this.rootUI = rootUI;

		phoneBookAdminService = rootUI
				.getAdminModule(PhoneBookAdminService.class);

		userMap = new HashMap<>();
		// The view's constructor calls rootUI and reads zombieCount, so rootUI must already be assigned
		// here. Captions built at construction show a count of 0 until updateGUI runs.
		view = new ContactOptionsView();

		init();
	}

	/**
	 * Order matters here. Users are added before initStrategy so the stored assign-to user id
	 * already exists as a box item when it is selected. Listeners are attached before initStrategy
	 * so its selections fire them.
	 */
	public void init() {
		logger.debug("Initializing.");
		addUsers();

		view.assignButton
				.addClickListener((ClickListener & Serializable) e -> {
					// The dialog text is built on click from the cached zombieCount and the
					// display name of the user in the action box. For example, with 3 zombies it
					// is the ap1 text, then "3 ", the ap2 text, the name, and finally the ap3
					// text.
					final ConfirmationDialog2 dialog = new ConfirmationDialog2(
							rootUI.__(I18N_NOTIFY_ASSIGN), rootUI.__(I18N_YES),
							rootUI.__(I18N_NO));
					dialog.onAnwser(confirmed -> {
						if (confirmed) {
							logger.trace(
									"Assigning {} zombie books to user {}.",
									zombieCount,
									userMap.get(view.userActionBox.getValue()));
							// The action box value is a user id added by addUsers. After the
							// service call, updateGUI reloads the count and captions, which
							// disables both buttons once no zombies remain.
							phoneBookAdminService.assignZombieDirs(
									(String) view.userActionBox.getValue());
							updateGUI();
						}
					});
					dialog.ask(rootUI.__(I18N_NOTIFY_AP1) + zombieCount + " "
							+ rootUI.__(I18N_NOTIFY_AP2)
							+ userMap.get(view.userActionBox.getValue())
									.getDisplayName()
							+ rootUI.__(I18N_NOTIFY_AP3));
				});

		view.deleteButton
				.addClickListener((ClickListener & Serializable) e -> {
					final ConfirmationDialog2 dialog = new ConfirmationDialog2(
							rootUI.__(I18N_NOTIFY_DELETE), rootUI.__(I18N_YES),
							rootUI.__(I18N_NO));
					dialog.onAnwser(confirmed -> {
						if (confirmed) {
							logger.trace("Deleting {} zombie books.", zombieCount);
							// After deleting, updateGUI asks the service for the count again, so
							// the captions and button states follow the new value.
							phoneBookAdminService.deleteZombieDirs();
							updateGUI();
						}
					});
					dialog.ask(rootUI.__(I18N_NOTIFY_DP1) + zombieCount + " "
							+ rootUI.__(I18N_NOTIFY_DP2));

				});

		// Under the assign strategy, saving needs a chosen user. Under the other strategies this
		// box leaves the save button alone.
		view.userOptionBox.addValueChangeListener(
				(ValueChangeListener & Serializable) v -> {
					rootUI.access(() -> {
						if (strategy == StrategyType.ASSIGN) {
							view.saveButton.setEnabled(v.getProperty()
									.getValue() != null);
						}
					});

				});

		// Assigning needs a zombie and a chosen user. The cached count is checked here, not a
		// fresh one from the service.
		view.userActionBox.addValueChangeListener(
				(ValueChangeListener & Serializable) v -> {
					rootUI.access(() -> {
						view.assignButton
								.setEnabled(zombieCount > 0 && v.getProperty()
										.getValue() != null);
					});
				});

		view.optionGroup.addValueChangeListener(
				(ValueChangeListener & Serializable) v -> {

					Object value = v.getProperty().getValue();
					// A value that is not a StrategyType, such as null when nothing is selected,
					// becomes an empty string. It then matches no branch and leaves both strategy
					// and the save button as they were.
					String newOpt = value instanceof StrategyType
							? ((StrategyType) value).name() : "";

					if (newOpt.equals("NOTHING")) {
						strategy = StrategyType.NOTHING;

						rootUI.access(() -> view.saveButton.setEnabled(true));
					} else if (newOpt.equals("DELETE")) {
						strategy = StrategyType.DELETE;

						rootUI.access(() -> view.saveButton.setEnabled(true));
					} else if (newOpt.equals("ASSIGN")) {
						strategy = StrategyType.ASSIGN;

						// Saving the assign strategy is only allowed once a target user has been
						// picked in the option box.
						rootUI.access(() -> view.saveButton.setEnabled(
								view.userOptionBox.getValue() != null));
					}
				});

		// Save stores only the strategy; it does not touch the one-off assign and delete buttons.
		view.saveButton.addClickListener(
				(ClickListener & Serializable) c -> save());

		// The count and captions are refreshed before the stored strategy is shown.
		updateGUI();
		initStrategy();
	}

	/**
	 * Reads the saved strategy from the service and selects it in the option group, which fires
	 * the option group listener. For ASSIGN, the option is selected first, so the listener
	 * disables save while no user is chosen. Setting the user box afterwards fires its listener,
	 * which enables save because strategy is already ASSIGN.
	 */
	private void initStrategy() {
		PropagationStrategy propStrat = phoneBookAdminService
				.getPropagationStrategy();

		strategy = propStrat.getStrategyType();

		logger.trace("Initializing strategy to {}.", propStrat);

		rootUI.access(() -> {
			switch (strategy) {
			case NOTHING:
				view.optionGroup.select(StrategyType.NOTHING);
				break;
			case DELETE:
				view.optionGroup.select(StrategyType.DELETE);
				break;
			case ASSIGN:
				view.optionGroup.select(StrategyType.ASSIGN);
				view.userOptionBox.setValue(propStrat.getAssignToUserUUID());
				break;
			default:
				throw new IllegalStateException(
						"StrategyType not recognized, you must provide a valid StrategyType.");
			}
		});
	}

	/**
	 * For ASSIGN, the strategy is built from the user id in the option box; otherwise it is built
	 * from the type alone. The result is handed to the service.
	 */
	private void save() {
		logger.trace("Saving.");
		final PropagationStrategy newStrategy = strategy == StrategyType.ASSIGN
				? new PropagationStrategy((String) view.userOptionBox.getValue())
				: new PropagationStrategy(strategy);
		phoneBookAdminService.setPropagationStrategy(newStrategy);
	}

	/**
	 * zombieCount changes only here. Confirmation texts and captions between refreshes show this cached
	 * value.
	 */
	private void updateGUI() {
		rootUI.access(() -> {
			// The count must be refreshed before the captions are rebuilt, because both caption
			// builders read zombieCount.
			zombieCount = getZombieCount();
			view.assignButton.setCaption(view.getAssignButtonString());
			view.deleteButton.setCaption(view.getDeleteButtonString());

			// With zero zombies both buttons are disabled. Assign also needs a user chosen in the
			// action box.
			boolean areZombies = zombieCount > 0;
			logger.trace("Updating the GUI, there are now {} zombies.", zombieCount);
			view.deleteButton.setEnabled(areZombies);
			view.assignButton.setEnabled(areZombies
					&& view.userActionBox.getValue() != null);
		});
	}

	/**
	 * Each user from the core model goes into both combo boxes, with its id as the item and its
	 * display name as the caption. It is also recorded in userMap under the same id, so both boxes
	 * and the map share one key set.
	 */
	private void addUsers() {
		final CoreServerConfigurationModel coreModel = rootUI
				.getAdminModule(ModelAdminModule.class).getCoreModel();
		ComboBox optionBox = view.userOptionBox;
		ComboBox actionBox = view.userActionBox;

		for (UserConfiguration user : coreModel.getUsers().values()) {
			final String id = user.getId();
			optionBox.addItem(id);
			optionBox.setItemCaption(id, user.getDisplayName());
			actionBox.addItem(id);
			actionBox.setItemCaption(id, user.getDisplayName());
			userMap.put(id, user);
		}
	}

	/**
	 * Each call asks the service again. Callers keep the result in zombieCount.
	 */
	private int getZombieCount() {
		return phoneBookAdminService.countZombieDirs();
	}

	/**
	 * Returns the inner panel for placing on a page; the presenter keeps its listeners attached to
	 * it.
	 */
	public Component getView() {
		return view;
	}

	/**
	 * This is an inner class so it can use rootUI and the presenter's zombieCount when building
	 * captions.
	 */
	private class ContactOptionsView extends Panel {

		private static final String I18N_OPTIONS_TITLE = "com.evleren.panel.admin.ui.contact.options_label";
		private static final String I18N_OPTION_NOTHING = "com.evleren.panel.admin.ui.contact.option_nothing";
		private static final String I18N_OPTION_DELETE = "com.evleren.panel.admin.ui.contact.option_delete";
		private static final String I18N_OPTION_ASSIGN = "com.evleren.panel.admin.ui.contact.option_assign";
		private static final String I18N_SAVE = "com.evleren.panel.admin.ui.contact.save";
		private static final String I18N_DELETE = "com.evleren.panel.admin.ui.contact.delete";
		private static final String I18N_DELETE_BUTTON_POST = "com.evleren.panel.admin.ui.contact.delete_button_post";
		private static final String I18N_ACTION_TITLE = "com.evleren.panel.admin.ui.contact.action_title";
		private static final String I18N_ASSIGN_LABEL = "com.evleren.panel.admin.ui.contact.assign_title";
		private static final String I18N_DELETE_LABEL = "com.evleren.panel.admin.ui.contact.delete_title";
		private static final String I18N_ASSIGN_BUTTON_PRE = "com.evleren.panel.admin.ui.contact.assign_button_pre";
		private static final String I18N_ASSIGN_BUTTON_POST = "com.evleren.panel.admin.ui.contact.assign_button_post";
		private static final String I18N_USER_PROMPT = "com.evleren.panel.admin.ui.contact.user_prompt";
		private static final long serialVersionUID = 7112342356339337618L;
		private final VerticalLayout mainLayout;
		private final OptionGroup optionGroup;
		private final Button saveButton;
		private final Button assignButton;
		private final Button deleteButton;
		private final Label actionTitle;
		private final Label assignLabel;
		private final Label deleteLabel;
		private final ComboBox userOptionBox;
		private final ComboBox userActionBox;

		/**
		 * Lays the panel out from top to bottom: the strategy choice with its user box, then the
		 * save button and a rule. Below that come the action title, the assign label with the
		 * assign button and its user box, and the delete label with the delete button.
		 */
		private ContactOptionsView() {
			mainLayout = new VerticalLayout();
			mainLayout.setSizeFull();
			mainLayout.setMargin(true);
			mainLayout.setSpacing(true);
			mainLayout.setWidthUndefined();

			// FIRST OPTIONS BOX
			HorizontalLayout optionsLayout = new HorizontalLayout();
			// The caption is set as HTML so the sized, bold title markup renders instead of
			// showing as text.
			optionsLayout.setCaptionAsHtml(true);
			optionsLayout.setCaption("<font size='3'><b>"
					+ rootUI.__(I18N_OPTIONS_TITLE) + "</b></font>");
			optionsLayout.setSpacing(true);

			optionGroup = new OptionGroup();
			optionGroup.addItems(StrategyType.NOTHING, StrategyType.DELETE,
					StrategyType.ASSIGN);
			optionGroup.setItemCaption(StrategyType.NOTHING,
					rootUI.__(I18N_OPTION_NOTHING));
			optionGroup.setItemCaption(StrategyType.DELETE,
					rootUI.__(I18N_OPTION_DELETE));
			optionGroup.setItemCaption(StrategyType.ASSIGN,
					rootUI.__(I18N_OPTION_ASSIGN));
			optionsLayout.addComponent(optionGroup);

			// User options
			userOptionBox = new ComboBox();
			// Only users added by addUsers can be picked as the stored assign target.
			userOptionBox.setNewItemsAllowed(false);
			userOptionBox.setInputPrompt(rootUI.__(I18N_USER_PROMPT));
			optionsLayout.addComponent(userOptionBox);
			optionsLayout.setComponentAlignment(userOptionBox,
					Alignment.BOTTOM_LEFT);

			mainLayout.addComponent(optionsLayout);

			// SAVE BUTTON
			saveButton = new Button(rootUI.__(I18N_SAVE));
			// Save starts disabled and is turned on only by the option group and user option
			// listeners.
			saveButton.setEnabled(false);
			mainLayout.addComponent(saveButton);

			// OPERATION
			Label line = new Label("<hr/>", ContentMode.HTML);
			mainLayout.addComponent(line);

			actionTitle = new Label("<font size='3'><b>"
					+ rootUI.__(I18N_ACTION_TITLE) + "</b></font>",
					ContentMode.HTML);
			mainLayout.addComponent(actionTitle);

			// ASSIGN BUTTON
			assignLabel = new Label(
					"<b>" + rootUI.__(I18N_ASSIGN_LABEL) + "</b>",
					ContentMode.HTML);
			mainLayout.addComponent(assignLabel);

			HorizontalLayout assignActionLayout = new HorizontalLayout();
			assignActionLayout.setSpacing(true);
			assignButton = new Button(getAssignButtonString());
			assignActionLayout.addComponent(assignButton);
			userActionBox = new ComboBox();
			userActionBox.setInputPrompt(rootUI.__(I18N_USER_PROMPT));
			assignActionLayout.addComponent(userActionBox);

			mainLayout.addComponent(assignActionLayout);

			deleteLabel = new Label(
					"<b>" + rootUI.__(I18N_DELETE_LABEL) + "</b>",
					ContentMode.HTML);
			mainLayout.addComponent(deleteLabel);

			// DELETE BUTTON
			deleteButton = new Button(getDeleteButtonString());
			mainLayout.addComponent(deleteButton);

			setContent(mainLayout);
		}

		/**
		 * For example, with zombieCount 3 this gives the pre text, " 3 ", then the post text.
		 */
		private String getAssignButtonString() {
			return rootUI.__(I18N_ASSIGN_BUTTON_PRE) + " " + zombieCount + " "
					+ rootUI.__(I18N_ASSIGN_BUTTON_POST);
		}

		/**
		 * Follows the same pattern as the assign caption: the delete text, then the count between
		 * spaces, then the post text. With a count of 0, the middle part is " 0 ".
		 */
		private String getDeleteButtonString() {
			return rootUI.__(I18N_DELETE) + " " + zombieCount + " "
					+ rootUI.__(I18N_DELETE_BUTTON_POST);
		}
	}
}
