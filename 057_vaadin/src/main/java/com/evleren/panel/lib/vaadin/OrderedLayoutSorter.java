package com.evleren.panel.lib.vaadin;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the components of an ordered layout in the comparator's order: the layout is sorted when
 * attached, whenever a component is added to it, and on {@link #sort()}, e.g. after a caption
 * changed. Components that compare equal keep their order; moved components keep their alignment
 * and expand ratio.
 */
public class OrderedLayoutSorter implements HasComponents.ComponentAttachListener, Serializable {

	private static final long serialVersionUID = 1L;

	private final Comparator<Component> comparator;
	private AbstractOrderedLayout layout;
	/** Set while sorting, so the moves made here do not start another sort. */
	private boolean sorting;

	public OrderedLayoutSorter(Comparator<Component> comparator) {
		this.comparator = comparator;
	}

	/**
	 * Sorts the layout and keeps it sorted; a layout attached before is left alone.
	 */
	public void attach(AbstractOrderedLayout layout) {
		if (this.layout != null) {
			this.layout.removeComponentAttachListener(this);
		}
		this.layout = layout;
		layout.addComponentAttachListener(this);
		sort();
	}

	public void sort() {
		if (layout == null || sorting) {
			return;
		}
		List<Component> sorted = new ArrayList<Component>();
		for (Component component : layout) {
			sorted.add(component);
		}
		Collections.sort(sorted, comparator);

		sorting = true;
		try {
			// Places the components front to back; those before index i are already in place.
			for (int i = 0; i < sorted.size(); i++) {
				Component component = sorted.get(i);
				if (layout.getComponentIndex(component) != i) {
					Alignment alignment = layout.getComponentAlignment(component);
					float expandRatio = layout.getExpandRatio(component);
					layout.addComponent(component, i);
					layout.setComponentAlignment(component, alignment);
					layout.setExpandRatio(component, expandRatio);
				}
			}
		} finally {
			sorting = false;
		}
	}

	/**
	 * Moves an added component, which has no alignment yet, behind the components that do not
	 * sort after it; the others are taken to be in order already.
	 */
	@Override
	public void componentAttachedToContainer(HasComponents.ComponentAttachEvent event) {
		if (sorting) {
			return;
		}
		Component added = event.getAttachedComponent();
		int index = 0;
		for (Component component : layout) {
			if (component != added && comparator.compare(component, added) <= 0) {
				index++;
			}
		}
		int current = layout.getComponentIndex(added);
		if (index != current) {
			sorting = true;
			try {
				// addComponent takes the index from before the component leaves its place.
				layout.addComponent(added, index > current ? index + 1 : index);
			} finally {
				sorting = false;
			}
		}
	}
}
