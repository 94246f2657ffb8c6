/*
 * Shows each queue from a bean container as one row of a single-column selectable table, where
 * every cell is a live summary widget, and passes the chosen queue to the dashboard widget. A
 * generator builds a QueueItemCell per row. Each cell draws the queue's name, call-segment count,
 * agent count and overview statistics. While attached, a cell listens to the queue and to those
 * statistics, so each change rewrites its labels through the UI's access method. Selection, row
 * clicks and clicks inside a cell all end in parent.setQueue(queue, false), and cells skip
 * listener setup and teardown while the parent reports it is moving.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.PropertyDescriptor;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.QueueStatisticDescriptor;
import com.evleren.panel.lib.pbx.model.Statistic;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The panel containing the list of queues, placed inside the pbx dashboard.
 */
public class QueueListPanel extends Table {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both keys are translated through rootUI.__ and used only as tooltips, shared by each icon
	 * and the count label beside it.
	 */
	private static final String I18N_KEY_CALL_COUNT_DESCRIPTION = 
			"com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.CallCount";
	private static final String I18N_KEY_AGENT_COUNT_DESCRIPTION = 
			"com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.AgentCount";
	
	/**
	 * Used for translations, for looking up the pbx model module, and for running label writes
	 * through access.
	 */
	private final ClientRootUI rootUI;
	/**
	 * Receives every queue the user picks, and its isMoving flag decides whether cells touch their
	 * listeners on attach and detach.
	 */
	private final QueueDashboardWidget parent;
	
	@SuppressWarnings("unchecked")
	public QueueListPanel(ClientRootUI rootUI, BeanItemContainer<Queue> queueData,
			QueueDashboardWidget parent) {
		this.rootUI = rootUI;
		this.parent = parent;
		
		setSizeFull();
		addStyleName("borderless");
		
		setSelectable(true);
		setImmediate(true);
		// A user click cannot clear the selection, so the value listener is not reached by
		// deselecting a row.
		setNullSelectionAllowed(false);
		setColumnHeaderMode(ColumnHeaderMode.HIDDEN);
		
		setContainerDataSource(queueData);
		// The generated column uses the bean's displayName property id, so that column shows a
		// component instead of text; setVisibleColumns then hides every other bean property.
		addGeneratedColumn("displayName", new QueueListComponentGenerator());
		setVisibleColumns("displayName");
		
		addValueChangeListener(new Property.ValueChangeListener() {
			private static final long serialVersionUID = 6938798514934486421L;

			public void valueChange(Property.ValueChangeEvent event) {
				// Item ids of a BeanItemContainer<Queue> are the Queue beans themselves, so the
				// selected value casts straight to Queue.
				parent.setQueue((Queue) event.getProperty().getValue(), false);
			}
		});
		
		addItemClickListener(new ItemClickEvent.ItemClickListener() {
			private static final long serialVersionUID = -3931201569101487563L;

			public void itemClick(ItemClickEvent event) {
				// A row click reports the queue even when that row is already selected, a case in
				// which no value change is fired.
				parent.setQueue((Queue) event.getItemId(), false);
			}
		});
	}
	
	public class QueueListComponentGenerator implements ColumnGenerator {
		private static final long serialVersionUID = 1L;

		public Object generateCell(Table source, Object itemId, Object columnId) {
			// Each call builds a fresh cell with its own labels; its listeners exist only between
			// attach and detach.
			return new QueueItemCell((Queue) itemId);
		}
	}
	
	public class QueueItemCell extends VerticalLayout implements CollectionChangeListener,
			PropertyChangeListener, LayoutEvents.LayoutClickListener {
		private static final long serialVersionUID = 1L;
		
		private final Label nameLabel;
		private final Label callCountLabel;
		private final Label agentCountLabel;
		private final Queue queue;
		/**
		 * Maps a statistic's property id to its value label. ConcurrentHashMap rejects null keys,
		 * so a descriptor with a null property id throws here. With a duplicate id, the later
		 * label replaces the earlier one, which then stays on screen but is never updated.
		 */
		private final Map<String,Label> overviewStatLabels = new ConcurrentHashMap<String,Label>();
		
		public QueueItemCell(Queue queue) {
			this.queue = queue;
			
			setWidth("100%");
			addLayoutClickListener(this);
			
			addStyleName("queue-list-component");
			
			final HorizontalLayout topLayout = new HorizontalLayout();
			topLayout.setSpacing(true);
			topLayout.setWidth("100%");
			addComponent(topLayout);
			
			nameLabel = new Label();
			nameLabel.setSizeUndefined();
			nameLabel.addStyleName("queue-list-name");
			topLayout.addComponent(nameLabel);
			topLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
			// Giving the name label all spare width pushes the icons and counts to the right edge.
			topLayout.setExpandRatio(nameLabel, 1);
			
			final Image callCountImage = new Image(null, new ThemeResource("images/phone.png")); 
			callCountImage.setDescription(rootUI.__(I18N_KEY_CALL_COUNT_DESCRIPTION));
			callCountImage.setWidth("16px");
			callCountImage.setHeight("16px");
			topLayout.addComponent(callCountImage);
			topLayout.setComponentAlignment(callCountImage, Alignment.MIDDLE_RIGHT);
			
			callCountLabel = new Label();
			callCountLabel.setDescription(rootUI.__(I18N_KEY_CALL_COUNT_DESCRIPTION));
			callCountLabel.addStyleName("queue-call-count");
			callCountLabel.setSizeUndefined();
			topLayout.addComponent(callCountLabel);
			topLayout.setComponentAlignment(callCountLabel, Alignment.MIDDLE_RIGHT);
			
			final Image agentCountImage = new Image(null, new ThemeResource("images/agent.png")); 
			agentCountImage.setDescription(rootUI.__(I18N_KEY_AGENT_COUNT_DESCRIPTION));
			agentCountImage.setWidth("16px");
			agentCountImage.setHeight("16px");
			topLayout.addComponent(agentCountImage);
			topLayout.setComponentAlignment(agentCountImage, Alignment.MIDDLE_RIGHT);
			
			agentCountLabel = new Label();
			agentCountLabel.setDescription(rootUI.__(I18N_KEY_AGENT_COUNT_DESCRIPTION));
			agentCountLabel.setSizeUndefined();
			agentCountLabel.addStyleName("queue-agent-count");
			topLayout.addComponent(agentCountLabel);
			topLayout.setComponentAlignment(agentCountLabel, Alignment.MIDDLE_RIGHT);
			
			final HorizontalLayout bottomLayout = new HorizontalLayout();
			bottomLayout.setSpacing(true);
			bottomLayout.setSizeUndefined();
			addComponent(bottomLayout);
			
			// Only statistic descriptors flagged as overview are shown. Sorting by their natural
			// order fixes the left-to-right order of the stat boxes.
			final List<QueueStatisticDescriptor> sortedStatDescriptors =
					new ArrayList<QueueStatisticDescriptor>();
			for (PropertyDescriptor descriptor : rootUI
					.getModule(PbxModelClientModule.class).getPbxModel()
					.getQueueStatisticDescriptors()) {
				if (!(descriptor instanceof QueueStatisticDescriptor)) continue;
				if (!((QueueStatisticDescriptor) descriptor).isOverview()) continue;
				sortedStatDescriptors.add((QueueStatisticDescriptor) descriptor);
			}
			Collections.sort(sortedStatDescriptors);
			
			for (QueueStatisticDescriptor descriptor : sortedStatDescriptors) {
				final HorizontalLayout statLayout = new HorizontalLayout();
				statLayout.setWidth("50px");
				statLayout.setMargin(false);
				statLayout.setSpacing(false);
				bottomLayout.addComponent(statLayout);
				bottomLayout.setComponentAlignment(statLayout, Alignment.MIDDLE_LEFT);
				
				// The short overview text plus a colon is shown, while the full statistic name
				// appears as the tooltip.
				final Label nameLabel = new Label(rootUI.__(descriptor.getI18nOverviewKey()) + ":");
				nameLabel.addStyleName("queue-list-stat-name");
				nameLabel.setDescription(rootUI.__(descriptor.getI18nKey()));
				nameLabel.setSizeUndefined();
				statLayout.addComponent(nameLabel);
				statLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
				
				final Label valueLabel = new Label();
				valueLabel.addStyleName("queue-list-stat-value");
				valueLabel.setDescription(rootUI.__(descriptor.getI18nKey()));
				valueLabel.setSizeUndefined();
				statLayout.addComponent(valueLabel);
				statLayout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
				
				statLayout.setExpandRatio(valueLabel, 1);
				
				overviewStatLabels.put(descriptor.getPropertyId(), valueLabel);
			}
		}
		
		private void updateName() {
			// The value is read on the calling thread, and only the label write runs under the UI
			// session lock taken by access.
			final String displayName = queue.getDisplayName();
			rootUI.access(new Runnable() {
				public void run() {
					nameLabel.setValue(displayName);
				}
			});
		}
		
		private void updateCallCount() {
			// The count is the number of entries in the call-segment map; three segments show "3".
			final int count = queue.getCallSegments().values().size();
			rootUI.access(new Runnable() {
				public void run() {
					callCountLabel.setValue(String.valueOf(count));
				}
			});
		}
		
		private void updateAgentCount() {
			final int count = queue.getAgents().values().size();
			rootUI.access(new Runnable() {
				public void run() {
					agentCountLabel.setValue(String.valueOf(count));
				}
			});
		}
		
		private void updateOverviewStatistics() {
			// Every overview label is rewritten, not only the one whose statistic changed. A
			// statistic is found where its name equals the label's key. A missing one leaves that
			// label's text unchanged, and formatting happens inside the access runnable.
			for (final Map.Entry<String, Label> entry : overviewStatLabels.entrySet()) {
				final Statistic<?> statistic = (Statistic<?>)
						queue.getStatistics().get("name", entry.getKey());
				if (statistic == null) continue;
				rootUI.access(new Runnable() {
					public void run() {
						entry.getValue().setValue(ClientPbxUtilities
								.getStatisticStringForOverview(rootUI, statistic));
					}
				});
			}
		}
		
		@Override
		public void attach() {
			super.attach();
			// While the parent is moving, the cell neither fills its labels nor registers
			// listeners, and detach skips removal the same way, so registrations stay as they were
			// across a move.
			if (parent.isMoving()) return;
			// Labels are filled once before listening starts, so a freshly attached cell shows
			// current values without waiting for an event.
			updateCallCount();
			updateAgentCount();
			updateName();
			updateOverviewStatistics();
			
			queue.addCollectionChangeListener("callSegment", this);
			queue.addCollectionChangeListener("agent", this);
			queue.addPropertyChangeListener("displayName", this);
			// Only statistics that have an overview label are watched. A percentage statistic is
			// watched on both itself and its denominator, so a change to either one refreshes the
			// display.
			for (Statistic<?> statistic : queue.getStatistics()) {
				if (!overviewStatLabels.containsKey(statistic.getName())) continue;
				if (statistic instanceof PercentageStatistic) {
					PercentageStatistic pStatistic = (PercentageStatistic) statistic;
					pStatistic.addPropertyChangeListener("value", this);
					pStatistic.getDenominator().addPropertyChangeListener("value", this);
				} else {
					statistic.addPropertyChangeListener("value", this);
				}
			}
		}
		
		@Override
		public void detach() {
			super.detach();
			if (parent.isMoving()) return;
			// Mirrors the registration in attach step for step, so each listener added there is
			// removed here.
			for (Statistic<?> statistic : queue.getStatistics()) {
				if (!overviewStatLabels.containsKey(statistic.getName())) continue;
				if (statistic instanceof PercentageStatistic) {
					PercentageStatistic pStatistic = (PercentageStatistic) statistic;
					pStatistic.removePropertyChangeListener("value", this);
					pStatistic.getDenominator().removePropertyChangeListener("value", this);
				} else {
					statistic.removePropertyChangeListener("value", this);
				}
			}
			queue.removeCollectionChangeListener("callSegment", this);
			queue.removeCollectionChangeListener("agent", this);
			queue.removePropertyChangeListener("displayName", this);
		}
		
		public void collectionChange(CollectionChangeEvent event) {
			// Events for any other collection name are ignored.
			if (event.getCollectionName().equals("callSegment")) {
				updateCallCount();
			} else if (event.getCollectionName().equals("agent")) {
				updateAgentCount();
			}
		}
		
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("displayName")) {
				updateName();
			} else {
				// Every event other than displayName, from a statistic or a denominator,
				// re-renders all overview statistics.
				updateOverviewStatistics();
			}
		}
		
		public void layoutClick(LayoutEvents.LayoutClickEvent event) {
			// Selecting the row keeps the table highlight in step with the clicked cell. When the
			// selection actually changes, select also fires the value-change listener, so setQueue
			// can run twice for one click.
			QueueListPanel.this.select(queue);
			parent.setQueue(queue, false);
		}
	}
}
