/*
 * Keeps CSS rules for a user's status colors in step with the model, owning two blocks per status
 * identifier in the UI's CSSManager: a background rule and a border-left-color rule. setUser with
 * a user builds blocks for every status descriptor, then subscribes to each color's "color"
 * property, the user's color collection and the server's descriptor collection; setUser(null)
 * unsubscribes and removes every block. Each change event is handed to app.access and then to
 * updateStatusColor, which recomputes the two blocks for one identifier. A user's own color takes
 * precedence over the descriptor's default color.
 */
package com.evleren.panel.client;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatusColor;
import com.evleren.panel.lib.core.model.UserStatusDescriptor;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.CSSBlock;
import com.evleren.panel.lib.vaadin.CSSManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatusColorCSSManager implements PropertyChangeListener, CollectionChangeListener {

	/**
	 * Null when no user is set; removeListeners reads it, so it has to be cleared only after
	 * unsubscribing.
	 */
	private User							user;
	private final CSSManager				cssManager;
	private final ClientRootUI				app;
	/**
	 * Background blocks are keyed by the status identifier and border blocks by identifier plus
	 * "-border", so each status owns two entries.
	 */
	private final Map<String, CSSBlock>		cssBlockMap						= new BPConcurrentHashMap<String, CSSBlock>();
	private static final Logger				logger							= LoggerFactory.getLogger(UserStatusColorCSSManager.class);

	public UserStatusColorCSSManager(ClientRootUI ui) {
		this.app = ui;
		this.cssManager = ui.getCssManager();
	}

	public void setUser(User user) {
		logger.debug("Setting user {}", user);
		if (user == null) {
			// Runs before this.user is cleared because it needs the old user to detach from its
			// colors.
			removeListeners();
			// CSS writing is switched off for the whole removal loop and back on after it, so the
			// removals are bracketed together.
			cssManager.setWriteCSS(false);
			for (CSSBlock cssBlock : cssBlockMap.values())
				cssManager.removeCSSBlock(cssBlock);
			cssManager.setWriteCSS(true);
			cssBlockMap.clear();
			this.user = null;
		} else if (user != null) {
			// Assigned before the loop because updateStatusColor returns early while user is null.
			this.user = user;
			cssManager.setWriteCSS(false);
			// At this point blocks are created only for identifiers that have a descriptor.
			for (UserStatusDescriptor des : app.getCoreServerModel().getUserStatusDescriptors())
				updateStatusColor(des.getIdentifier());
			cssManager.setWriteCSS(true);
			addListeners();
		}
	}

	private void removeListeners() {
		app.getCoreServerModel().removeCollectionChangeListener("userStatusDescriptor", this);
		if (user != null) {
			user.removeCollectionChangeListener("userStatusColor", this);
			for (UserStatusColor color : user.getUserStatusColors())
				color.removePropertyChangeListener("color", this);
		}
	}

	private void addListeners() {
		for (UserStatusColor color : user.getUserStatusColors())
			color.addPropertyChangeListener("color", this);
		user.addCollectionChangeListener("userStatusColor", this);
		app.getCoreServerModel().addCollectionChangeListener("userStatusDescriptor", this);
	}

	/**
	 * Resolves the color as the user's own, else a new color carrying the descriptor's default,
	 * else null, then reconciles each block: with no color an existing block is removed; with a
	 * color and no block one is created and added; with both, the block text is replaced and
	 * writeCSS is called. With neither, nothing happens.
	 */
	private void updateStatusColor(String identifier) {
		logger.debug("Updating user status color {}", identifier);
		if (user == null) {
			logger.warn("Attempting to update user status color {} but no user is set", identifier);
			return;
		}
		UserStatusColor color = user.getUserStatusColors().get("identifier", identifier);
		if (color == null) {
			// Check to see if we have a descriptor..
			UserStatusDescriptor des = app.getCoreServerModel().getUserStatusDescriptors().get("identifier", identifier);
			if (des != null) {
				// This fallback color is not added to the user, so no property listener is
				// attached to it.
				color = new UserStatusColor(identifier, des.getDefaultColor());
			}
		}
		CSSBlock cssBlock = cssBlockMap.get(identifier);
		if (color == null && cssBlock != null) {
			// Need to remove the blocks for this status color.
			cssManager.removeCSSBlock(cssBlock);
			cssBlockMap.remove(identifier);
			cssManager.removeCSSBlock(cssBlock);
		} else if (color != null && cssBlock == null) {
			// Need to add css to the app.
			cssBlock = getCSS(color, false);
			cssBlockMap.put(identifier, cssBlock);
			cssManager.addCSSBlock(cssBlock);
		} else if (color != null && cssBlock != null) {
			// Just need to update the css.
			cssBlock.setCss(getCSSString(color, false));
			cssManager.writeCSS();
		}
		String borderIdentifier = identifier + "-border";
		CSSBlock cssBorderBlock = cssBlockMap.get(borderIdentifier);
		if (color == null && cssBorderBlock != null) {
			// Need to remove the blocks for this status color.
			cssManager.removeCSSBlock(cssBorderBlock);
			cssBlockMap.remove(borderIdentifier);
			cssManager.removeCSSBlock(cssBorderBlock);
		} else if (color != null && cssBorderBlock == null) {
			// Need to add css to the app.
			cssBorderBlock = getCSS(color, true);
			cssBlockMap.put(borderIdentifier, cssBorderBlock);
			cssManager.addCSSBlock(cssBorderBlock);
		} else if (color != null && cssBorderBlock != null) {
			// Just need to update the css.
			cssBorderBlock.setCss(getCSSString(color, true));
			cssManager.writeCSS();
		}
	}

	private static CSSBlock getCSS(UserStatusColor color, boolean border) {
		return new CSSBlock(getCSSString(color, border), 0);
	}

	private static String getCSSString(UserStatusColor color, boolean border) {
		// Example: a color with identifier "away" and color "ff0000" and border true gives
		// ".user-status-color-away-border { border-left-color: #ff0000 !important; }".
		String className = "user-status-color-" + color.getIdentifier() + (border ? "-border" : "");
		String propertyName = border ? "border-left-color" : "background";

		return "." + className + " { " + propertyName + ": #" + color.getColor() + " !important; }";
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Events may arrive outside the UI's own request, so the update runs through the UI's
		// access method.
		app.access(new Runnable() {
			@Override
			public void run() {
				// The cast holds because this listener is attached only to UserStatusColor objects
				// for "color".
				UserStatusColor color = (UserStatusColor)evt.getSource();
				updateStatusColor(color.getIdentifier());
			}
		});
	}

	public void collectionChange(final CollectionChangeEvent event) {
		app.access(new Runnable() {
			@Override
			public void run() {
				// A descriptor add or remove recomputes that identifier; once a descriptor is
				// removed and the user has no own color, the blocks are removed.
				if (event.getValue() instanceof UserStatusDescriptor) {
					UserStatusDescriptor des = (UserStatusDescriptor)event.getValue();
					updateStatusColor(des.getIdentifier());
				} else if (event.getValue() instanceof UserStatusColor) {
					UserStatusColor color = (UserStatusColor)event.getValue();
					updateStatusColor(color.getIdentifier());
					// Only ADD attaches the color listener, after the CSS is updated; every other
					// event type detaches it.
					if (event.getType() == CollectionChangeEvent.Type.ADD)
						color.addPropertyChangeListener("color", UserStatusColorCSSManager.this);
					else
						color.removePropertyChangeListener("color", UserStatusColorCSSManager.this);
				}
			}
		});

	}
}
