/*
 * Edit screen for one queue configuration, built on AdministrationEditComposite. Next to the form
 * it lists the model's queues, each labelled "name (identifier)" and kept current as either field
 * changes. It binds to the "queue" collection of the Asterisk session's configuration model and
 * names the form section factory. newObject supplies the defaults for a new queue.
 */
package com.evleren.panel.admin.asterisk.ui.queue;

import java.util.HashMap;
import java.util.Map;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.ui.AdministrationEditComposite;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;

public class QueuePropertiesComposite extends AdministrationEditComposite<AsteriskQueueConfiguration> {

	private static final long serialVersionUID = 5970759841807561049L;
	private AsteriskAdministrationSession session;

	public QueuePropertiesComposite(AdministrationRootUI rootUI, AsteriskQueueConfiguration queue) {
		super(rootUI);

		// The Asterisk session is looked up by its class name string and cast.
		session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");

		setShowList(true);
		// queue is null when adding a new queue from the list.
		setObject(queue);
		setListContainer(new BeanItemContainer<AsteriskQueueConfiguration>(AsteriskQueueConfiguration.class));
		setParentAndCollection(session.getConfigurationModel(), "queue", session.getConfigurationModel().getQueues());
		setListHeaderColumnName("name", new Table.ColumnGenerator() {

			private static final long serialVersionUID = 2085078515609244391L;
			// Holds the last listener per item id, so a regenerated cell can unhook the listener
			// of the cell it replaces.
			private final Map<Object, Property.ValueChangeListener> listeners = new HashMap<Object, Property.ValueChangeListener>();
			public Object generateCell(Table source, Object itemId, Object columnId) {
				BeanItem<AsteriskQueueConfiguration> item = (BeanItem<AsteriskQueueConfiguration>) source.getItem(itemId);
				final AsteriskQueueConfiguration queue = item.getBean();

				final Label label = new Label(getNameAndNumber(queue));
				label.addStyleName("column-type-value");
				// Keep the label in sync with the name and identifier of the queue
				Property.ValueChangeListener listener = new Property.ValueChangeListener() {
					
					private static final long serialVersionUID = 1L;

					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						label.setValue(getNameAndNumber(queue));
					}
				};
				
				Property<String> propName = source.getContainerProperty(itemId, "displayName");
				Property<String> propNumber = source.getContainerProperty(itemId, "identifier");
				// On the first build of an item previous is null. On a later build the old
				// listener is removed from both properties first, so stale labels stop updating
				// and listeners do not pile up.
				Property.ValueChangeListener previous = listeners.put(itemId, listener);
				Property.ValueChangeNotifier notifier = (Property.ValueChangeNotifier) propName;
				if (previous != null) {
					notifier.removeValueChangeListener(previous);
				}
				notifier.addValueChangeListener(listener);
				notifier = (Property.ValueChangeNotifier) propNumber;
				if (previous != null) {
					notifier.removeValueChangeListener(previous);
				}
				notifier.addValueChangeListener(listener);
				return label;
			}

			final String getNameAndNumber(AsteriskQueueConfiguration queue) {
				// A queue named "Sales" with identifier "600" gives "Sales (600)"; a null field
				// prints as "null".
				return queue.getDisplayName() + " (" + queue.getIdentifier()+ ")";
			}


		});
		setPrimaryObjectParameterName("queue");
		setComponentFactoryName("com.evleren.panel.admin.factory.AsteriskQueueFormSection");
	}

	@Override
	protected AsteriskQueueConfiguration newObject() {
		// New queues start with empty text fields and already enabled.
		AsteriskQueueConfiguration result = new AsteriskQueueConfiguration();
		result.setDisplayName("");
		result.setIdentifier("");
		result.setDestinationExtension("");
		result.setDestinationContext("");
		result.setEnabled(true);
		
		return result;
	}
}
