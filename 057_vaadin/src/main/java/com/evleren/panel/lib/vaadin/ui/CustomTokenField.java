package com.evleren.panel.lib.vaadin.ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.vaadin.tokenfield.TokenField;

/**
 * Token field that tells its change listeners of every token added or removed, whether by the user
 * or by code, and names each token by the caption property of the token bean itself, so a token
 * keeps its name once it has left the container of choices.
 */
public class CustomTokenField extends TokenField {

	private static final long serialVersionUID = 1L;

	/**
	 * A token was added or removed; the source is the token.
	 */
	public static class ValueChangeEvent extends EventObject {

		private static final long serialVersionUID = 1L;

		public enum Type {
			ADD, REMOVE
		}

		private final Type type;

		public ValueChangeEvent(Object token, Type type) {
			super(token);
			this.type = type;
		}

		public Type getType() {
			return type;
		}
	}

	public interface ChangeListener extends Serializable {
		void tokenChange(ValueChangeEvent event);
	}

	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private Object tokenCaptionPropertyId;

	public CustomTokenField(String caption) {
		super(new CssLayout());
		setCaption(caption);
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public void addToken(Object tokenId) {
		if (tokenId == null || buttons.containsKey(tokenId)) {
			return;
		}
		super.addToken(tokenId);
		fireChange(tokenId, ValueChangeEvent.Type.ADD);
	}

	@Override
	public void removeToken(Object tokenId) {
		if (!buttons.containsKey(tokenId)) {
			return;
		}
		super.removeToken(tokenId);
		fireChange(tokenId, ValueChangeEvent.Type.REMOVE);
	}

	private void fireChange(Object tokenId, ValueChangeEvent.Type type) {
		ValueChangeEvent event = new ValueChangeEvent(tokenId, type);
		for (ChangeListener listener : changeListeners) {
			listener.tokenChange(event);
		}
	}

	@Override
	public void setTokenCaptionPropertyId(Object propertyId) {
		super.setTokenCaptionPropertyId(propertyId);
		this.tokenCaptionPropertyId = propertyId;
	}

	@Override
	protected void configureTokenButton(Object tokenId, Button button) {
		Property<?> caption = tokenCaptionPropertyId == null ? null
				: new BeanItem<Object>(tokenId).getItemProperty(tokenCaptionPropertyId);
		if (caption != null && caption.getValue() != null) {
			button.setCaption(caption.getValue().toString());
		} else {
			super.configureTokenButton(tokenId, button);
		}
	}

	/**
	 * Renames the token's button after the token changed; does nothing for a token not shown. The
	 * change is made under the UI's lock, so it may be called from any thread.
	 */
	public void updateTokenCaption(final Object tokenId, UI ui) {
		ui.access(() -> {
			final Button button = buttons.get(tokenId);
			if (button != null) {
				configureTokenButton(tokenId, button);
			}
		});
	}
}
