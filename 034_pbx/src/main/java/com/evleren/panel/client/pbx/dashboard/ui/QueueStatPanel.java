/*
 * Shows the selected queue's properties and statistics inside an expandable component and keeps
 * them current. The constructor splits the model's queue descriptors: plain property descriptors
 * become name/value pairs in a strip placed in the header, and statistic descriptors become
 * fixed-size boxes inside a panel. Both kinds of value label share one map keyed by property id.
 * setQueue moves the value listeners from the old queue to the new one, then refresh rewrites
 * every label from the queue's statistics, so any single change redraws the whole panel.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.PropertyDescriptor;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.QueueStatisticDescriptor;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel containing queue statistics and properties.
 */
public class QueueStatPanel extends ExpandableComponent implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(QueueStatPanel.class);
	
	private static final String I18N_KEY_STATISTICS_LABEL = 
			"com.evleren.panel.client.pbx.dashboard.ui.QueueStatPanel.StatisticsLabel";
	
	private ClientRootUI rootUI;
	/**
	 * Null until setQueue is first called, and refresh shows blank values while it stays null.
	 */
	private Queue queue;
	private CssLayout propertyHeader;
	private CssLayout statisticsLayout;
	/**
	 * Shared by header properties and statistic boxes, so a property id gets only one label across
	 * both kinds.
	 */
	private Map<String,Label> propertyValueLabels = new BPConcurrentHashMap();
	
	public QueueStatPanel(ClientRootUI rootUI) {
		super(rootUI, false);
		this.rootUI = rootUI;
		
		addStyleName("queue-stat-component");
		
		propertyHeader = new CssLayout();
		propertyHeader.addStyleName("queue-property-header");
		propertyHeader.setHeight(null);
		header.addComponent(propertyHeader, 2);
		
		
		// Descriptors that are not statistic descriptors go to the header, in their natural sort
		// order.
		final List<PropertyDescriptor> sortedPropDescriptors = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor descriptor : rootUI
				.getModule(PbxModelClientModule.class).getPbxModel()
				.getQueueStatisticDescriptors()) {
			if (descriptor instanceof QueueStatisticDescriptor) continue;
			sortedPropDescriptors.add(descriptor);
		}
		Collections.sort(sortedPropDescriptors);
		
		for (PropertyDescriptor descriptor : sortedPropDescriptors) {
			addProperty(descriptor);
		}
		
		final Panel statisticsPanel = new Panel();
		statisticsPanel.addStyleName("light");
		statisticsPanel.setSizeFull();
		setInnerComponent(statisticsPanel);
		
		statisticsLayout = new CssLayout() {
			private static final long serialVersionUID = 1391073274594016960L;

			@Override
			protected String getCss(Component c) {
				// Every child is laid out inline-block, so the statistic boxes sit side by side
				// and wrap onto new lines.
				return "display: inline-block";
			}
		};
		statisticsLayout.addStyleName("queue-inner-css-layout");
		statisticsLayout.setSizeUndefined();
		statisticsPanel.setContent(statisticsLayout);
		
		// Only statistic descriptors become boxes, sorted the same way as the properties.
		final List<PropertyDescriptor> sortedStatDescriptors = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor descriptor : rootUI
				.getModule(PbxModelClientModule.class).getPbxModel()
				.getQueueStatisticDescriptors()) {
			if (!(descriptor instanceof QueueStatisticDescriptor)) continue;
			sortedStatDescriptors.add(descriptor);
		}
		Collections.sort(sortedStatDescriptors);
		
		for (PropertyDescriptor descriptor : sortedStatDescriptors) {
			addStatistic(descriptor);
		}
	}
	
	/**
	 * Passing null removes the old listeners, adds none, and blanks every label.
	 */
	public void setQueue(Queue queue) {
		// Listeners on the old queue are removed before the swap, so its events no longer refresh
		// this panel.
		updateListeners(false);
		this.queue = queue;
		updateListeners(true);
		updateHeaderLabel();
		refresh();
	}
	
	@Override
	public void attach() {
		super.attach();
		// Removing first keeps a single registration when the listeners were never removed.
		updateListeners(false);
		updateListeners(true);
		refresh();
	}
	
	@Override
	public void detach() {
		updateListeners(false);
		super.detach();
	}
	
	/**
	 * Unlike the list cells, this registers on every statistic of the queue, plus each percentage
	 * statistic's denominator.
	 */
	private void updateListeners(boolean add) {
		if (queue == null) return;
		for (Statistic<?> statistic : queue.getStatistics()) {
			if (statistic instanceof PercentageStatistic) {
				PercentageStatistic pStatistic = (PercentageStatistic) statistic;
				if (add) {
					pStatistic.addPropertyChangeListener("value", this);
					pStatistic.getDenominator().addPropertyChangeListener("value", this);
				} else {
					pStatistic.removePropertyChangeListener("value", this);
					pStatistic.getDenominator().removePropertyChangeListener("value", this);
				}
			} else if (add) {
				statistic.addPropertyChangeListener("value", this);
			} else {
				statistic.removePropertyChangeListener("value", this);
			}
		}
	}
	
	private void updateHeaderLabel() {
		rootUI.access(new Runnable() {
			public void run() {
				// The caption comes from one fixed key and does not depend on which queue is
				// shown.
				setCaptionText(rootUI.__(I18N_KEY_STATISTICS_LABEL));
			}
		});
	}
	
	private void addProperty(final PropertyDescriptor descriptor) {
		rootUI.access(new Runnable() {
			public void run() {
				// An id that already has a label is skipped. Properties are added before
				// statistics in the constructor, so a property wins over a statistic that has the
				// same id.
				if (!propertyValueLabels.containsKey(descriptor.getPropertyId())) {
					final HorizontalLayout layout = new HorizontalLayout();
					layout.addStyleName("queue-property");
					layout.setMargin(false);
					layout.setSpacing(false);
					layout.setSizeUndefined();
					propertyHeader.addComponent(layout);
					
					final Label nameLabel = new Label(rootUI.__(descriptor.getI18nKey()));
					nameLabel.addStyleName("queue-property-name");
					nameLabel.setSizeUndefined();
					layout.addComponent(nameLabel);
					layout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
					
					// The HTML non-breaking space gives a gap between the name and the value.
					layout.addComponent(new Label("&nbsp;", ContentMode.HTML));
					
					final Label valueLabel = new Label();
					valueLabel.addStyleName("queue-property-value");
					valueLabel.setSizeUndefined();
					layout.addComponent(valueLabel);
					layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
					
					propertyValueLabels.put(descriptor.getPropertyId(), valueLabel);
				}
			}
		});
	}
	
	private void addStatistic(final PropertyDescriptor descriptor) {
		rootUI.access(new Runnable() {

			public void run() {
				if (!propertyValueLabels.containsKey(descriptor.getPropertyId())) {
					final VerticalLayout layout = new VerticalLayout();
					layout.addStyleName("queue-stat-box");
					layout.setWidth("100px");
					layout.setHeight("75px");
					// Only a bottom margin is set, which separates wrapped rows of boxes.
					layout.setMargin(new MarginInfo(false, false, true, false));
					statisticsLayout.addComponent(layout);
					
					final Label nameLabel = new Label(rootUI.__(descriptor.getI18nKey()));
					nameLabel.addStyleName("queue-stat-name");
					nameLabel.setWidth("100%");
					nameLabel.setHeight(null);
					layout.addComponent(nameLabel);
					layout.setComponentAlignment(nameLabel, Alignment.TOP_CENTER);
					
					final Label valueLabel = new Label();
					valueLabel.addStyleName("queue-stat-value");
					valueLabel.setWidth("100%");
					valueLabel.setHeight(null);
					layout.addComponent(valueLabel);
					layout.setComponentAlignment(valueLabel, Alignment.BOTTOM_CENTER);
					// The value label takes the remaining height of the 75px box and is aligned to
					// its bottom.
					layout.setExpandRatio(valueLabel, 1);
					
					propertyValueLabels.put(descriptor.getPropertyId(), valueLabel);
				}
			}
		});
	}
	
	private void refresh() {
		// Covers both property and statistic descriptors. Each value is looked up among the
		// queue's statistics by name, so a property also needs a statistic whose name equals its
		// property id. A missing statistic is logged and its label keeps its old text.
		for (final PropertyDescriptor propertyDescriptor :
				rootUI.getModule(PbxModelClientModule.class).getPbxModel().getQueueStatisticDescriptors().values()) {
			String value = "";
			if (queue != null) {
				Statistic<?> statistic = (Statistic<?>) queue.getStatistics().get(
						"name", propertyDescriptor.getPropertyId());
				if (statistic == null) {
					logger.error("Failed to locate queue statistic for the property descriptor {}",
							propertyDescriptor.getPropertyId());
					continue;
				}
				value = ClientPbxUtilities.getStatisticString(rootUI, statistic);
			}
			// Copied into a final variable so the access runnable can capture it. When the queue
			// is null, every label gets "".
			final String fvalue = value;
			rootUI.access(new Runnable() {
				public void run() {
					Label valueLabel = propertyValueLabels.get(propertyDescriptor.getPropertyId());
					// A descriptor that has no label in the map is logged and skipped.
					if (valueLabel == null) {
						logger.error("Failed to locate value label for the property descriptor {}",
								propertyDescriptor.getPropertyId());
						return;
					}
					valueLabel.setValue(fvalue);
				}
			});
		}
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		// Any value change, from any statistic or denominator, recomputes every label in the
		// panel.
		refresh();
	}

}
