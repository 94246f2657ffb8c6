/*
 * Stand-in for the Vaadin 7 TokenField add-on, which no registry serves. Own server-side code
 * written from this program's callers: a combo box picks tokens (from a container, or typed when
 * new tokens are allowed), each token shows as a button in the given layout, a click on a button
 * hands the token to onTokenClick, and the field's value is the set of tokens in their order
 * (null while there is none).
 */
package org.vaadin.tokenfield;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.Layout;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class TokenField extends CustomField<Object> {
	private static final long serialVersionUID = 1L;

	/** Where new token buttons go: before or after the input box. */
	public enum InsertPosition {
		BEFORE, AFTER
	}

	protected final Layout layout;
	/** The input box. */
	protected final ComboBox cb = new ComboBox();
	/** The button of each token, keyed by the token. */
	protected final Map<Object, Button> buttons = new LinkedHashMap<Object, Button>();
	private InsertPosition tokenInsertPosition = InsertPosition.BEFORE;

	public TokenField(Layout layout) {
		this.layout = layout;
		cb.setImmediate(true);
		cb.setNewItemHandler(new AbstractSelect.NewItemHandler() {
			private static final long serialVersionUID = 1L;

			@Override
			public void addNewItem(String newItemCaption) {
				onTokenInput(newItemCaption);
			}
		});
		cb.addValueChangeListener(new Property.ValueChangeListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Object picked = cb.getValue();
				if (picked != null) {
					cb.setValue(null);
					onTokenInput(picked);
				}
			}
		});
		layout.addComponent(cb);
		setFocusDelegate(cb);
	}

	@Override
	protected Component initContent() {
		return layout;
	}

	@Override
	public Class<? extends Object> getType() {
		return Object.class;
	}

	/** A token was picked or typed; by default it is added. */
	protected void onTokenInput(Object tokenId) {
		addToken(tokenId);
	}

	/** A token's button was clicked; by default the token is removed. */
	protected void onTokenClick(Object tokenId) {
		removeToken(tokenId);
	}

	/** Sets the button's caption from the token's caption property, or the token itself. */
	protected void configureTokenButton(Object tokenId, Button button) {
		String caption = cb.containsId(tokenId) ? cb.getItemCaption(tokenId) : null;
		button.setCaption(caption == null || caption.isEmpty() ? String.valueOf(tokenId) : caption);
	}

	public void addToken(final Object tokenId) {
		if (tokenId == null || buttons.containsKey(tokenId)) {
			return;
		}
		Button button = new Button();
		button.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				onTokenClick(tokenId);
			}
		});
		configureTokenButton(tokenId, button);
		buttons.put(tokenId, button);
		if (tokenInsertPosition == InsertPosition.AFTER) {
			layout.addComponent(button);
		} else {
			layout.removeComponent(cb);
			layout.addComponent(button);
			layout.addComponent(cb);
		}
		updateValue();
	}

	public void removeToken(Object tokenId) {
		Button button = buttons.remove(tokenId);
		if (button != null) {
			layout.removeComponent(button);
			updateValue();
		}
	}

	private void updateValue() {
		setValue(buttons.isEmpty() ? null : new LinkedHashSet<Object>(buttons.keySet()));
	}

	public void setTokenInsertPosition(InsertPosition tokenInsertPosition) {
		this.tokenInsertPosition = tokenInsertPosition;
	}

	public void setContainerDataSource(Container container) {
		cb.setContainerDataSource(container);
	}

	/** The container property that names a token, in the box and on its button. */
	public void setTokenCaptionPropertyId(Object propertyId) {
		cb.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
		cb.setItemCaptionPropertyId(propertyId);
	}

	public void setNewTokensAllowed(boolean allowed) {
		cb.setNewItemsAllowed(allowed);
	}

	public void setFilteringMode(FilteringMode filteringMode) {
		cb.setFilteringMode(filteringMode);
	}

	public void setInputPrompt(String inputPrompt) {
		cb.setInputPrompt(inputPrompt);
	}

	public void setInputWidth(String width) {
		cb.setWidth(width);
	}
}
