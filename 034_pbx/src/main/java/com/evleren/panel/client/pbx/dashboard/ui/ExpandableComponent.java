package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.event.FieldEvents;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextField;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This is an expandable component based on a collapsable vertical layout.
 * 
 */
public abstract class ExpandableComponent extends VerticalLayout implements
		Comparable<ExpandableComponent> {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	private static final String I18N_KEY_DOWN_DESCRIPTION = "com.evleren.panel.client.pbx.dashboard.ui.ExpandableComponent.DownDescription";
	private static final String I18N_KEY_UP_DESCRIPTION = "com.evleren.panel.client.pbx.dashboard.ui.ExpandableComponent.UpDescription";
	private static final String I18N_KEY_EXPAND_COLLAPSE_DESCRIPTION = "com.evleren.panel.client.pbx.dashboard.ui.ExpandableComponent.ExpandCollapseDescription";

	/**
	 * Notified only when the expanded flag actually changes, with the new value. Repeated expand()
	 * or collapse() calls do not fire it again.
	 */
	public interface ExpandListener {
		public void expandedStateChanged(ExpandableComponent expandable,
				boolean expanded);
	}

	/**
	 * Fired on every click of an arrow, with up true for the up arrow. The component does not move
	 * itself; listeners decide what the click means.
	 */
	public interface PositionButtonListener {
		public void positionButtonSelected(ExpandableComponent expandable,
				boolean up);
	}

	private ClientRootUI rootUI;

	protected CssLayout header;
	protected Button expandButton;
	protected CssLayout headerLabelLayout;
	protected Label headerLabel;
	protected CssLayout searchFieldLayout;
	protected TextField searchField;
	protected Component component;
	/**
	 * Starts expanded. An inner component set before any toggle is shown, and the first collapse()
	 * fires listeners.
	 */
	protected boolean expanded = true;
	protected CssLayout positionButtonLayout;
	protected Image upPositionButton;
	protected Image downPositionButton;

	/**
	 * Components never given an order all share -1, so compareTo treats them as equal.
	 */
	protected int sortOrder = -1; // default order

	/**
	 * Copy-on-write sets let a listener add or remove listeners while being notified without
	 * disturbing the loop in progress. Adding the same listener twice keeps one entry.
	 */
	protected Set<ExpandListener> expandListeners = new CopyOnWriteArraySet<ExpandListener>();
	protected Set<PositionButtonListener> positionButtonListeners = new CopyOnWriteArraySet<PositionButtonListener>();

	/**
	 * Constructor
	 */
	public ExpandableComponent(final ClientRootUI rootUI, boolean showSearch) {
		// Save root UI
		this.rootUI = rootUI;

		// Style name
		addStyleName("expandable-component");

		// This is a full size layout!
		setSizeFull();

		// Create the header/filter layout
		this.header = new CssLayout();
		this.header.addStyleName("expandable-component-header");
		this.header.setWidth("100%");
		// A null height sizes the header by its content. The inner component takes the rest of the
		// space through its expand ratio.
		this.header.setHeight(null);
		addComponent(this.header);

		// Expand/Collapse button
		this.expandButton = new Button();
		this.expandButton.addStyleName("expand-button");
		this.expandButton.setDescription(rootUI
				.__(I18N_KEY_EXPAND_COLLAPSE_DESCRIPTION));
		this.expandButton.addStyleName("link");
		this.expandButton.setWidth("16px");
		this.expandButton.setHeight("16px");
		this.expandButton.setIcon(new ThemeResource("images/expanded.png"));
		this.header.addComponent(this.expandButton);
		// The toggle reads the inner component's visibility, not the expanded flag, so it follows
		// visibility set directly on the component. With no inner component, clicks do nothing.
		this.expandButton.addClickListener(new Button.ClickListener() {

			/**
			 * Serial version UID
			 */
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Sanity checks
				if (ExpandableComponent.this.component == null) {
					return;
				}

				if (ExpandableComponent.this.component.isVisible()) {
					collapse();
				} else {
					expand();
				}
			}
		});

		// Add the label layout
		this.headerLabelLayout = new CssLayout();
		this.headerLabelLayout.addStyleName("name-layout");
		this.headerLabelLayout.setSizeUndefined();
		this.header.addComponent(this.headerLabelLayout);
		// Clicking the caption area toggles exactly like the expand button.
		this.headerLabelLayout
				.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {

					/**
					 * Serial version UID
					 */
					private static final long serialVersionUID = 7795794227564679114L;

					@Override
					public void layoutClick(LayoutEvents.LayoutClickEvent event) {
						// Sanity checks
						if (ExpandableComponent.this.component == null) {
							return;
						}

						if (ExpandableComponent.this.component.isVisible()) {
							collapse();
						} else {
							expand();
						}
					}

				});

		// Setup the header label
		this.headerLabel = new Label();
		this.headerLabel.setSizeUndefined();
		this.headerLabel.addStyleName("name-label");
		this.headerLabelLayout.addComponent(this.headerLabel);

		// Position buttons...
		this.positionButtonLayout = new CssLayout();
		this.positionButtonLayout.addStyleName("position-buttons");
		this.positionButtonLayout.setSizeUndefined();
		this.header.addComponent(this.positionButtonLayout);
		CssLayout innerButtonLayout = new CssLayout();
		innerButtonLayout.addStyleName("position-buttons-inner");
		innerButtonLayout.setSizeUndefined();
		this.positionButtonLayout.addComponent(innerButtonLayout);

		// Setup the up arrow
		this.upPositionButton = new Image(null, new ThemeResource(
				"images/up.png"));
		this.upPositionButton.setDescription(rootUI
				.__(I18N_KEY_UP_DESCRIPTION));
		this.upPositionButton.addStyleName("position-button");
		// Both arrows start hidden and appear only through setUpPositionButtonVisible or
		// setDownPositionButtonVisible.
		this.upPositionButton.setVisible(false);
		this.upPositionButton.setWidth("10px");
		this.upPositionButton.setHeight("6px");
		innerButtonLayout.addComponent(this.upPositionButton);
		this.upPositionButton.addClickListener(new MouseEvents.ClickListener() {

			/**
			 * Serial version UID
			 */
			private static final long serialVersionUID = 5601859483074401016L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				firePositionButtonListeners(true);
			}
		});

		// The down arrow
		this.downPositionButton = new Image(null, new ThemeResource(
				"images/down.png"));
		this.downPositionButton.setDescription(rootUI
				.__(I18N_KEY_DOWN_DESCRIPTION));
		this.downPositionButton.addStyleName("position-button");
		this.downPositionButton.setVisible(false);
		this.downPositionButton.setWidth("10px");
		this.downPositionButton.setHeight("6px");
		innerButtonLayout.addComponent(this.downPositionButton);
		this.downPositionButton.addClickListener(new MouseEvents.ClickListener() {

			/**
			 * Serial version UID
			 */
			private static final long serialVersionUID = 327535458892563999L;

			@Override
			public void click(MouseEvents.ClickEvent event) {
				firePositionButtonListeners(false);
			}
		});

		// Add the text filter
		if (showSearch == true) {
			this.searchFieldLayout = new CssLayout();
			this.searchFieldLayout.addStyleName("text-filter-layout");
			this.searchFieldLayout.setSizeUndefined();
			this.header.addComponent(this.searchFieldLayout);
			CssLayout searchFieldWrapper = new CssLayout();
			searchFieldWrapper.setSizeUndefined();
			searchFieldWrapper.addStyleName("text-filter-wrapper");
			this.searchFieldLayout.addComponent(searchFieldWrapper);
			this.searchField = new ShortcutBlockingTextField();
			this.searchField.setSizeUndefined();
			// Immediate mode sends text changes to the server while the user types. onFilter gets
			// the full current text on each change event.
			this.searchField.setImmediate(true);
			this.searchField.addStyleName("text-filter-field");
			searchFieldWrapper.addComponent(this.searchField);
			this.searchField
					.addTextChangeListener(new FieldEvents.TextChangeListener() {

						/**
						 * Serial version UID
						 */
						private static final long serialVersionUID = 1L;

						@Override
						public void textChange(FieldEvents.TextChangeEvent event) {
							onFilter(event.getText());
						}

					});
		}
	}

	public void setTitleVisible(final boolean visible) {
		// Wrapped in access so the change is made under the UI lock, whichever thread calls it.
		// Only the button and caption are hidden; the arrows and search field keep their state.
		rootUI.access(new Runnable() {

			@Override
			public void run() {
				expandButton.setVisible(visible);
				headerLabel.setVisible(visible);
			}
		});
	}

	/**
	 * Get the sort order
	 * @return Returns the sort order
	 */
	public int getSortOrder() {
		return this.sortOrder;
	}

	/**
	 * Set the sort order
	 * @param sortOrder the sort order to set
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Comparable interface
	 */
	public int compareTo(ExpandableComponent o) {
		// Negative when this sorts before o. For example, orders 2 and 5 give -3.
		return getSortOrder() - o.getSortOrder();
	}

	/**
	 * Add a position button listener
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addPositionButtonListener(PositionButtonListener listener) {
		this.positionButtonListeners.add(listener);
	}

	/**
	 * Remove a position button listener
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removePositionButtonListener(PositionButtonListener listener) {
		this.positionButtonListeners.remove(listener);
	}

	/**
	 * Add an expand listener
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addExpandListener(ExpandListener listener) {
		this.expandListeners.add(listener);
	}

	/**
	 * Remove an expand listener
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeExpandListener(ExpandListener listener) {
		this.expandListeners.remove(listener);
	}

	/**
	 * Is expanded
	 * 
	 * @return true iff expanded
	 */
	public boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * Is the up position button visible
	 * 
	 * @return true iff visible
	 */
	public boolean isUpPositionButtonVisible() {
		return this.upPositionButton.isVisible();
	}

	/**
	 * Is the down position button visible
	 * 
	 * @return true iff visible
	 */
	public boolean isDownPositionButtonVisible() {
		return this.downPositionButton.isVisible();
	}

	/**
	 * Set the inner component
	 * @param component the component to set
	 */
	public void setInnerComponent(Component component) {
		// Replaces any previous inner component. A null argument just empties the slot.
		if (this.component != null) {
			removeComponent(this.component);
		}
		
		this.component = component;
		
		if (component != null) {
			addComponent(component);
			// An expand ratio of 1.0 gives the inner component all the space left below the
			// header.
			setExpandRatio(component, 1.0f);
		}
		
		if (component != null) {
			// The new component adopts the current expanded state, so content replaced while
			// collapsed stays hidden.
			component.setVisible(this.expanded);
		}
	}
	
	/**
	 * On filter triggered
	 * 
	 * @param filterText
	 *            the filter text
	 */
	protected void onFilter(String filterText) {

	}

	/**
	 * Set the caption text
	 * @param captionText the caption text to set
	 */
	public void setCaptionText(String captionText) {
		this.headerLabel.setValue(captionText);
	}

	/**
	 * Expand the layout
	 */
	public void expand() {
		// The icon and visibility are reapplied even when already expanded. Listeners fire only on
		// a real change from collapsed.
		this.expandButton.setIcon(new ThemeResource("images/expanded.png"));
		if (this.component != null) {
			this.component.setVisible(true);	
		}
		
		if (this.expanded == false) {
			this.expanded = true;
			fireExpandListeners();
		}
	}

	/**
	 * Collapse the layout
	 */
	public void collapse() {
		// Mirrors expand(): the visual state is always reset, and listeners fire only when leaving
		// the expanded state.
		this.expandButton.setIcon(new ThemeResource("images/collapsed.png"));
		if (this.component != null) {
			this.component.setVisible(false);
		}
		if (this.expanded == true) {
			this.expanded = false;
			fireExpandListeners();
		}
	}

	/**
	 * Set the up position button visible
	 * @param visible true iff visible
	 */
	public void setUpPositionButtonVisible(boolean visible) {
		this.upPositionButton.setVisible(visible);
	}

	/**
	 * Set the down position button visible
	 * @param visible true iff visible
	 */
	public void setDownPositionButtonVisible(boolean visible) {
		this.downPositionButton.setVisible(visible);
	}

	/**
	 * Fire the expand listeners
	 */
	private void fireExpandListeners() {
		// Listeners run synchronously on the caller's thread, in the order they were added.
		for (ExpandListener listener : this.expandListeners) {
			listener.expandedStateChanged(this, this.expanded);
		}
	}

	/**
	 * Fire position button listeners
	 * 
	 * @param up
	 *            true if up is selected
	 */
	private void firePositionButtonListeners(boolean up) {
		for (PositionButtonListener listener : this.positionButtonListeners) {
			listener.positionButtonSelected(this, up);
		}
	}

}
