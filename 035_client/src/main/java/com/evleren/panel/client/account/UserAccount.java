package com.evleren.panel.client.account;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.vaadin.shared.ui.UserAccountPopupItem;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.util.Set;

/**
 * Abstract class that different types of user accounts will extend.
 */
@SuppressWarnings("serial")
public abstract class UserAccount implements Comparable<UserAccount> {

	/**
	 * Enumeration type of Party.
	 * <ul>
	 * <li>FIRST - represents a User's first party.</li>
	 * <li>THIRD - represents a User's third party.</li>
	 * </ul>
	 */
	public static enum Party {
		/** represents a User's first party. */
		FIRST,
		/** represents a User's third party. */
		THIRD
	}

	/**
	 * Enumeration type of View Type.
	 * <ul>
	 * <li>COMPACT - represents a compact user display.</li>
	 * <li>EXPANDED - represents an expanded user display.</li>
	 * </ul>
	 */
	public static enum ViewType {
		/** represents a compact user display. */
		COMPACT,
		/** represents an expanded user display. */
		EXPANDED
	};

	/** Property Name for the User property. */
	public static final String PROPERTY_USER = "user";

	/** Property Name for the PBX Model property. */
	public static final String PROPERTY_PBX_MODEL = "pbxModel";

	/** {@link UserComponent} containing the user account data. */
	protected UserComponent userComponent;

	/** {@link UserAccountPopupItem} holding additional information about the user's account. */
	protected UserAccountPopupItem userAccountPopupItem;

	/**
	 * Injects a UserComponent.
	 * 
	 * @param userComponent
	 *            the UserComponent displaying the user's account.
	 */
	public void setUserComponent(UserComponent userComponent) {
		// Stored for subclasses to use when building their views; this class never reads it
		// itself.
		this.userComponent = userComponent;
	}

	/**
	 * Injects a UserAccountPopupItem.
	 * 
	 * @param userAccountPopupItem
	 *            UserAccountPopupItem containing additional information about the user's account.
	 */
	public void setUserAccountPopupItem(UserAccountPopupItem userAccountPopupItem) {
		// Stored for subclasses only; nothing in this class reads it, so it can stay null if a
		// subclass never uses it.
		this.userAccountPopupItem = userAccountPopupItem;
	}

	/**
	 * Returns the identifier of this UserAccount.
	 * 
	 * @return String identifier, unique for the application, for this UserAccount.
	 */
	public abstract String getId();

	/**
	 * Returns the user-friendly name to display for this UserAccount.
	 * 
	 * @return user-friendly name to display for this UserAccount.
	 */
	public abstract String getDisplayName();

	/**
	 * Builds the view to display.
	 * 
	 * @param app
	 *            Application that the view being built is part of.
	 * @param userAccountListener
	 *            {@link UserAccountListener} for this UserAccount.
	 * @param viewType
	 *            type of view being built.
	 * @param party
	 *            Party that the UserAccount represents.
	 * 
	 * @return View representing this UserAccount.
	 */
	public abstract Component buildView(ClientRootUI app, UserAccountListener userAccountListener, ViewType viewType,
			Party party);

	/**
	 * Optional method for building a ConversationView for this UserAccount.
	 * 
	 * @param app
	 *            Application that the view being built is part of.
	 * @param userAccountListener
	 *            {@link UserAccountListener} for this UserAccount.
	 * @param party
	 *            Party that the UserAccount represents.
	 * 
	 * @return ConversationView representing this UserAccount.
	 */
	public ConversationView getConversationView(ClientRootUI app, UserAccountListener userAccountListener, Party party) {
		// The default returns null, so callers must handle accounts that have no conversation
		// view. Override only when the account type can show conversations.
		return null;
	}

	/**
	 * Performs any shutdown operations required to clean up a UserAccount.
	 */
	public void shutdown() {
	};

	/**
	 * Obtains the User that this UserAccount belongs to.
	 * 
	 * @return User that this UserAccount belongs to.
	 */
	public abstract User getUser();

	/**
	 * This Method can return an object that identifies this UserAccount in case of a drag/drop event.
	 * 
	 * @return Object identifying the UserAccount when being dropped.
	 */
	public abstract Object getDragObject();

	/**
	 * Provides a sort order index for this UserAccount.
	 * 
	 * @return int indicating sort index for this UserAccount, relative to other UserAccount's.
	 */
	public abstract int getSortOrder();

	/**
	 * Optional way to return a context-specific object representing this UserAccount. This can be helpful but is not
	 * required, as it can provide access to this external system's underlying object.
	 * 
	 * @return Object to represent the UserAccount. Can be null.
	 */
	public abstract Object getAccountObject();

	/**
	 * Returns the attention state of the account.
	 * 
	 * @return boolean indicating whether the user needs to be attentive to this UserAccount.
	 */
	public abstract boolean isNeedsAttention();

	/**
	 * Sets whether the user needs to be attentive to this UserAccount.
	 * 
	 * @param needsAttention
	 *            boolean indicating whether the user needs to be attentive to this user account.
	 */
	public abstract void setNeedsAttention(boolean needsAttention);

	/**
	 * Registers an {@link AccountAttentionListener} to listen to changes to this UserAccounts attention state.
	 * 
	 * @param listener
	 *            {@link AccountAttentionListener}
	 */
	public abstract void registerAccountAttentionListener(AccountAttentionListener listener);

	/**
	 * Unregisters an {@link AccountAttentionListener} currently registered for this user account.
	 * 
	 * @param listener
	 *            {@link AccountAttentionListener}
	 */
	public abstract void unregisterAccountAttentionListener(AccountAttentionListener listener);

	/**
	 * This method returns all AccountAttentionListeners registered for this UserAccount.
	 * 
	 * @return Set<{@link AccountAttentionListener}> containing all listeners currently registered for this
	 *         UserAccount.
	 */
	public abstract Set<AccountAttentionListener> getAccountAttentionListeners();

	/**
	 * Registers an {@link AccountConversationListener} to listen to conversation changes of this UserAccount.
	 * 
	 * @param listener
	 *            {@link AccountConversationListener}
	 */
	public abstract void registerAccountConversationListener(AccountConversationListener listener);

	/**
	 * Unregisters an {@link AccountConversationListener} currently registered for this user account.
	 * 
	 * @param listener
	 *            {@link AccountConversationListener}
	 */
	public abstract void unregisterAccountConversationListener(AccountConversationListener listener);

	/**
	 * This method returns all AccountConversationListeners registered for this UserAccount.
	 * 
	 * @return Set<{@link AccountConversationListener}> containing all listeners currently registered for this
	 *         UserAccount.
	 */
	public abstract Set<AccountConversationListener> getConversationListeners();

	/**
	 * Obtains a string suitable for being used in filtering this UserAccount.
	 * 
	 * @return String used as an attribute for filtering in the UserAccount.
	 */
	public abstract String getFilterString();

	/**
	 * Comparable implementation.
	 * 
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	@Override
	public int compareTo(UserAccount o) {

		// Orders accounts by ascending sort order first. Display name is consulted only when the
		// sort orders are equal.
		int val1 = getSortOrder();
		int val2 = o.getSortOrder();

		// Ties fall back to String.compareTo on display names, which is case-sensitive. That means
		// "Zed" sorts before "alice". Both display names must be non-null here.
		if (val1 == val2) {
			return getDisplayName().compareTo(o.getDisplayName());
		}
		else {
			// The two values are compared explicitly instead of subtracted, so very large or
			// negative sort orders cannot wrap around. For example, 2 against 5 gives -1, and 5
			// against 2 gives 1.
			return (val1 > val2) ? 1 : -1;
		}
	}
}
