/*
 * Shows the calls waiting in one queue as a filterable, sortable table inside the expandable
 * panel. setQueue wraps the queue's current call segments as beans in the container, then
 * subscribes a collection listener that adds and removes rows as the queue changes. The map from
 * segment to wrapper lets removal find the same bean. Container changes, sorting and caption
 * updates run through rootUI.access. A call segment dropped from another component is sent as a
 * transfer-to-queue request, a double-clicked row is transferred to the current user's default
 * extension, and rows dragged out carry the CallSegment rather than its wrapper.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.ui.Table;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.QueueCallSegment;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToQueueRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.TimerLabel;

import java.security.InvalidParameterException;
import java.util.Comparator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueCallsPanel extends ExpandableComponent implements DropHandler {

	private static final long serialVersionUID = 5667104586111647844L;

	private final static Logger logger = LoggerFactory.getLogger(QueueCallsPanel.class);

	private final static String I18N_KEY_FILTERED_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.FilteredLabel";
	private static final String I18N_KEY_CALLS_TITLE = "com.evleren.panel.client.pbx.dashboard.ui.QueueCallsPanel.CallsTitle";

	private static final String I18N_KEY_DURATION_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queuecalls.duration_col_label";
	private static final String I18N_KEY_CALLERID_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queuecalls.callerid_col_label";
	private static final String I18N_KEY_POSITION_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queuecalls.position_col_label";

	public final static String NAME = "com.evleren.panel.client.pbx.dashboard.QueueCallsDashboardWidget"; 

	private ClientRootUI rootUI;

	private Queue queue;

	private BeanItemContainer<QueueCallSegmentWrapper> data;
	private Table table;
	/**
	 * Maps each call segment to the single wrapper bean added for it, so removeCallSegment can
	 * hand the container the exact item it holds.
	 */
	private Map<CallSegment, QueueCallSegmentWrapper> queueCallSegmentWrappers = new BPConcurrentHashMap<CallSegment, QueueCallSegmentWrapper>();
	private CallSegmentCollectionListener callSegmentCollectionListener = new CallSegmentCollectionListener();
	/**
	 * True while the filter text is non-empty; updateHeaderLabel reads it to append the filtered
	 * marker to the caption.
	 */
	private boolean filtered = false;

	public QueueCallsPanel(ClientRootUI rootUI) {
		super(rootUI, true);

		// Save the root UI
		this.rootUI = rootUI;

		// Create the data object
		this.data = new BeanItemContainer<QueueCallSegmentWrapper>(QueueCallSegmentWrapper.class);
		// Sorting compares raw property values with CallSegmentItemComparator, so every sortable
		// property must be a String, Integer or Long.
		this.data.setItemSorter(new DefaultItemSorter(new CallSegmentItemComparator()));

		// Create the table
		this.table = new QueueTable();
		this.table.setSizeFull();
		this.table.setImmediate(true);
		this.table.setSelectable(false);
		this.table.setMultiSelect(false);
		this.table.setColumnReorderingAllowed(true);
		this.table.setColumnCollapsingAllowed(true);
		this.table.addStyleName("borderless");
		// Rows can be dragged out of the table, and this panel handles drops onto it through drop
		// and getAcceptCriterion.
		this.table.setDragMode(Table.TableDragMode.ROW);
		this.table.setDropHandler(this);
		this.table.addStyleName("no-vertical-drag-hints");
		this.table.addStyleName("no-horizontal-drag-hints");
		this.table.setContainerDataSource(this.data);
		// The listener reacts only to double clicks; single clicks fall through because rows are
		// not selectable.
		this.table.addItemClickListener(new ItemDoubleClickListener());

		// Set the duration generator
		this.table.addGeneratedColumn("duration", new DurationColumnGenerator());

		// Set the visible columns
		this.table.setVisibleColumns(new Object[] { "position", "callerId", "duration" });

		// Set the column headers
		this.table.setColumnHeaders(new String[] { rootUI.__(I18N_KEY_POSITION_COL_LABEL),
				rootUI.__(I18N_KEY_CALLERID_COL_LABEL), rootUI.__(I18N_KEY_DURATION_COL_LABEL) });

		// we dont use penalty
		this.table.setColumnCollapsed("penalty", true);

		// Add the table to the component
		setInnerComponent(this.table);
	}

	public Table getTable() {
		return table;
	}

	@Override
	protected void onFilter(String filterText) {
		// Only one CallFilter is active at a time, so the previous one is dropped before the new
		// text is applied.
		this.data.removeAllContainerFilters();
		// Empty text still installs a filter, but every caller id contains the empty string, so
		// all rows pass.
		CallFilter filter = new CallFilter(filterText);
		this.data.addContainerFilter(filter);
		
		this.filtered = !filterText.isEmpty();
		updateHeaderLabel();
	}

	public void setQueue(Queue queue) {
		// Unsubscribe from the old queue before removing its rows, so its later events no longer
		// touch this table.
		if (this.queue != null) {
			this.queue.removeCollectionChangeListener("callSegment", this.callSegmentCollectionListener);
			for (CallSegment callSegment : this.queue.getCallSegments()) {
				removeCallSegment(callSegment);
			}
		}
		
		this.queue = queue;
		
		if (this.queue != null) {
			// Each wrapper constructor throws InvalidParameterException if a segment's extended
			// segment is not a QueueCallSegment, which ends this loop before the listener below is
			// registered.
			for (CallSegment callSegment: this.queue.getCallSegments()) {
				addCallSegment(callSegment);
			}
			
			// Registered under the "callSegment" collection name, so later additions and removals
			// in this queue reach CallSegmentCollectionListener.
			queue.addCollectionChangeListener("callSegment", this.callSegmentCollectionListener);
		}

		// The sort and the caption refresh also run for a null queue, which leaves an empty table
		// with the current title.
		this.rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				table.sort();
			}
		});
		
		updateHeaderLabel();
	}

	/**
	 * Update the header caption, marking it when a filter is active
	 */
	private void updateHeaderLabel() {
		// The suffix is built before the access call and captured by the runnable; when filtered,
		// the caption becomes the title plus " (" + the filtered label + ")".
		final String filteredAddon = this.filtered ? " (" + this.rootUI.__(I18N_KEY_FILTERED_LABEL) + ")" : "";
		this.rootUI.access(new Runnable() {

			@Override
			public void run() {
				setCaptionText(rootUI.__(I18N_KEY_CALLS_TITLE) + filteredAddon);
			}
		});
	}
	
	// ////////////////////////////////////////////////////////////////////////////////
	//
	// DropHandler interface
	//
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public void drop(DragAndDropEvent event) {
		// Get the item
		Object object = Utilities.getDataFromDragAndDropEvent(event);

		// Only CallSegment payloads start a transfer; any other dropped data is ignored without a
		// message.
		if (object instanceof CallSegment) {
			final Request request = new TransferToQueueRequest(this.rootUI.getCurrentUser(), (CallSegment) object,
					this.queue);

			CoreServerRequestClientModule serverRequestModule = this.rootUI
					.getModule(CoreServerRequestClientModule.class);
			serverRequestModule.asyncRequest(new UIRequest() {

				@Override
				public boolean notifyOnSuccess() {
					return false;
				}

				@Override
				public String getSuccessMessage() {
					return null;
				}

				@Override
				public String getRequestId() {
					// The id joins a fixed prefix with the current core server id, the same form
					// the double-click transfer uses.
					return "com.evleren.panel.server.core.pbx.action-"
							+ rootUI.getCurrentCoreServer().getId();
				}

				@Override
				public Request getRequest() {
					return request;
				}

				@Override
				public String getErrorMessage() {
					return "There was a problem transferring the call.";
				}
			});
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	//
	// DropHandler interface
	//
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public AcceptCriterion getAcceptCriterion() {
		// A new server-side criterion is returned, so acceptance is decided on the server for each
		// drag.
		return new ClassTypeCriterion();
	}

	/**
	 * Add a call segment to the panel
	 * 
	 * @param callSegment
	 *            the call segment to add
	 */
	private void addCallSegment(CallSegment callSegment) {
		logger.debug("Adding call segment {}", callSegment);
		final QueueCallSegmentWrapper wrapper = new QueueCallSegmentWrapper(callSegment);
		
		// The map is updated immediately; only the container change goes through rootUI.access.
		queueCallSegmentWrappers.put(callSegment, wrapper);
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				data.addItem(wrapper);
			}
		});
		
	}

	/**
	 * Remove a call segment from the panel
	 * 
	 * @param callSegment
	 *            the call segment to remove
	 */
	private void removeCallSegment(CallSegment callSegment) {
		logger.debug("Removing call segment {}", callSegment);
		// remove returns null for a segment that was never added, and that null is then passed to
		// removeItem.
		final QueueCallSegmentWrapper wrapper = this.queueCallSegmentWrappers.remove(callSegment);
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				data.removeItem(wrapper);
			}
		});
	}

	private class QueueTable extends Table {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Table.TableTransferable getTransferable(Map<String, Object> rawVariables) {
			// The table asks for this when a drag starts; the returned transferable reports the
			// CallSegment as its item id, not the wrapper bean.
			return new CallSegmentTransferable(rawVariables);
		}
	}

	/**
	 * Keeps the table in sync with the queue's call segments
	 */
	private class CallSegmentCollectionListener implements CollectionChangeListener {

		@SuppressWarnings("unchecked")
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			// Any event type other than ADD is treated as a removal. After an add the table is
			// re-sorted so the new call lands in order; a removal keeps the remaining order.
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				addCallSegment((CallSegment) event.getValue());
				rootUI.access(new Runnable() {
					
					@Override
					public void run() {
						table.sort();
					}
				});
			} else {
				removeCallSegment((CallSegment) event.getValue());
			}
		}
	}

	/**
	 * Double click listener - transfers call to this client's extension
	 */
	private class ItemDoubleClickListener implements ItemClickEvent.ItemClickListener {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public void itemClick(ItemClickEvent event) {
			// Only respond to double click events
			if (event.isDoubleClick() == false) {
				return;
			}

			// Get the default extension for the user
			Extension extension = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());
			// Without a default extension for the user nothing is sent and no message appears.
			if (extension == null) {
				return;
			}

			// Get the call segment
			QueueCallSegmentWrapper wrapper = (QueueCallSegmentWrapper) event.getItemId();
			CallSegment callSegment = wrapper.getCallSegment();

			// Send transfer request
			final Request request = new TransferToExtensionRequest(rootUI.getCurrentUser(), callSegment, extension,
					false);

			CoreServerRequestClientModule serverRequestModule = rootUI
					.getModule(CoreServerRequestClientModule.class);
			serverRequestModule.asyncRequest(new UIRequest() {

				@Override
				public boolean notifyOnSuccess() {
					return false;
				}

				@Override
				public String getSuccessMessage() {
					return null;
				}

				@Override
				public String getRequestId() {
					return "com.evleren.panel.server.core.pbx.action-"
							+ rootUI.getCurrentCoreServer().getId();
				}

				@Override
				public Request getRequest() {
					return request;
				}

				@Override
				public String getErrorMessage() {
					return "There was a problem transferring the call.";
				}
			});
		}
	}

	/**
	 * Duration column generator
	 */
	private class DurationColumnGenerator implements Table.ColumnGenerator {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			// Get the call segment
			QueueCallSegmentWrapper callSegment = (QueueCallSegmentWrapper) itemId;
			// A new TimerLabel is built each time the cell is generated, seeded with the segment's
			// last timer event time.
			return new TimerLabel(callSegment.getDuration());
		}
	}

	/**
	 * Sorts strings and integers ascending, longs descending
	 */
	private class CallSegmentItemComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			// Strings and integers sort ascending and longs descending; positions 1 and 3 give 1
			// first, while durations 5000L and 2000L give 5000 first.
			if (o1 instanceof String && o2 instanceof String) {
				return ((String) o1).compareTo(((String) o2));
			} else if (o1 instanceof Long && o2 instanceof Long) {
				return ((Long) o2).compareTo(((Long) o1));
			} else if (o1 instanceof Integer && o2 instanceof Integer) {
				return ((Integer) o1).compareTo(((Integer) o2));
			}

			// Mixed or unsupported types throw here, and a null operand fails on getClass with a
			// NullPointerException.
			throw new InvalidParameterException("Compare objects are of unknown type o1:" + o1.getClass() + " o2:"
					+ o2.getClass());
		}
	}

	/**
	 * Class type criterion
	 */
	private class ClassTypeCriterion extends ServerSideCriterion {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept(DragAndDropEvent dragEvent) {
			// Drags that start in this same table are rejected, so moving a row within the queue
			// never creates a transfer.
			if (dragEvent.getTransferable().getSourceComponent().equals(table)) {
				return false;
			}

			Object data = null;

			// Any failure while reading the payload counts as a rejection instead of propagating.
			try {
				data = Utilities.getDataFromDragAndDropEvent(dragEvent);
			} catch (Exception e) {
				return false;
			}

			return data instanceof CallSegment;
		}
	}

	/**
	 * CallSegmentTransferable
	 */
	private class CallSegmentTransferable extends Table.TableTransferable {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 * 
		 * @param rawVariables
		 *            the raw variables
		 */
		protected CallSegmentTransferable(Map<String, Object> rawVariables) {
			// TableTransferable is an inner class of Table, so its constructor needs the panel's
			// table as the enclosing instance.
			table.super(rawVariables);
		}

		@Override
		public Object getItemId() {
			// The "itemId" data holds the dragged wrapper bean; unwrapping it gives drop targets
			// the model object.
			QueueCallSegmentWrapper wrapper = (QueueCallSegmentWrapper) getData("itemId");
			return wrapper.getCallSegment();
		}
	}

	/**
	 * Bean wrapper exposing a queued call segment to the table
	 */
	public class QueueCallSegmentWrapper {

		private CallSegment callSegment;
		private QueueCallSegment queueCallSegment;

		/**
		 * Constructor
		 * 
		 * @param callSegment
		 *            the call segment
		 */
		public QueueCallSegmentWrapper(CallSegment callSegment) {
			// Sanity check
			if ((callSegment.getExtendedCallSegment() instanceof QueueCallSegment) == false) {
				throw new InvalidParameterException("Extended call segment not of type QueueCallSegment");
			}

			this.callSegment = callSegment;

			this.queueCallSegment = (QueueCallSegment) this.callSegment.getExtendedCallSegment();
		}

		/**
		 * Get the position
		 * 
		 * @return the position
		 */
		public Integer getPosition() {
			// Boxed as Integer so the comparator's Integer branch handles the position column.
			return new Integer(queueCallSegment.getPosition());
		}

		/**
		 * Get the caller id
		 * 
		 * @return the caller id
		 */
		public String getCallerId() {
			CallerId callerId = callSegment.getCallerId();
			// A name "Front Desk" with number "100" gives "Front Desk «100»"; an empty number
			// gives just "Front Desk".
			return callerId.getName()
					+ (callerId.getNumber().isEmpty() ? "" : " \u00ab" + callerId.getNumber() + "\u00bb");
		}

		/**
		 * Get the duration
		 * 
		 * @return the duration
		 */
		public long getDuration() {
			// Returns the last timer event time itself, not a computed elapsed time;
			// DurationColumnGenerator passes it to TimerLabel.
			return callSegment.getLastTimerEventTime();
		}

		/**
		 * Get the call segment
		 * 
		 * @return the call segment
		 */
		public CallSegment getCallSegment() {
			return this.callSegment;
		}
	}

	/**
	 * Call filter
	 */
	private class CallFilter implements Container.Filter {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		private String filterText;

		/**
		 * Constructor
		 * 
		 * @param filterText
		 *            The filter text
		 */
		public CallFilter(String filterText) {
			// Lowercased once here; passesFilter lowercases each caller id, which makes matching a
			// case-insensitive substring test.
			this.filterText = filterText.toLowerCase();
		}

		@Override
		public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
			QueueCallSegmentWrapper wrapper = (QueueCallSegmentWrapper) itemId;
			return wrapper.getCallerId().toLowerCase().contains(this.filterText);
		}

		@Override
		public boolean appliesToProperty(Object propertyId) {
			// The filter reports a dependency only on "callerId", the single property passesFilter
			// reads.
			if (propertyId != null && propertyId.equals("callerId")) {
				return true;
			}
			return false;
		}
	}
}
