/*
 * Builds the edit view for one queue alert configuration, shown alongside a list of queue alerts.
 * The constructor looks up the asterisk session by name and sets the object, which is null when
 * adding. It also supplies an empty list container, the parent model with its indexed "queueAlert"
 * collection, a name column, and the parameter and factory names. newObject supplies a blank
 * configuration.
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
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.communication.util.IndexCollectionConverter;

public class QueueAlertPropertiesComposite extends AdministrationEditComposite<AsteriskQueueAlertConfiguration> {

	private static final long serialVersionUID = 2001905584901505253L;
	private final AsteriskAdministrationSession session;
	private final AdministrationRootUI rootUI;

	public QueueAlertPropertiesComposite(final AdministrationRootUI rootUI, AsteriskQueueAlertConfiguration queueAlert) {

		super(rootUI);
		this.rootUI = rootUI;
		// The cast depends on the session registered under this key being an
		// AsteriskAdministrationSession; any other type throws ClassCastException.
		session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");
		setShowList(true);
		setObject(queueAlert);
		// The list container starts empty here.
		setListContainer(new BeanItemContainer<>(AsteriskQueueAlertConfiguration.class));
		setParentAndCollection(session.getConfigurationModel(), "queueAlert",
				IndexCollectionConverter.convert(session.getConfigurationModel().getQueueAlerts().values(), AsteriskQueueAlertConfiguration.class));
		setListHeaderColumnName("name", new Table.ColumnGenerator() {

			private static final long serialVersionUID = 1L;

			// Holds one listener per item id, so regenerating a cell replaces that item's listener
			// instead of adding another.
			private final Map<Object, Property.ValueChangeListener> listeners = new HashMap<>();

			@SuppressWarnings("unchecked")
			@Override
			public Object generateCell(final Table source, Object itemId, Object columnId) {

				final BeanItem<AsteriskQueueAlertConfiguration> item = (BeanItem<AsteriskQueueAlertConfiguration>) source.getItem(itemId);
				final AsteriskQueueAlertConfiguration queueAlert = item.getBean();

				// The label text is the display name at the moment the cell is generated.
				final Label label = new Label(queueAlert.getDisplayName());
				label.addStyleName("column-type-value");

				// keeps the label in sync with the display name
				Property.ValueChangeListener listener = new Property.ValueChangeListener() {

					private static final long serialVersionUID = 1L;

					@Override
					public void valueChange(Property.ValueChangeEvent event) {

						label.setValue(queueAlert.getDisplayName());
					}
				};
				// The cast relies on the bean container's displayName property being a value
				// change notifier.
				Property.ValueChangeNotifier notifier = (Property.ValueChangeNotifier) source.getContainerProperty(itemId, "displayName");
				// put returns the listener stored for this item. For example, if item X is
				// generated twice, the second call stores L2, gets back L1, detaches L1 and
				// attaches L2, so only the newest label follows edits.
				Property.ValueChangeListener previous = listeners.put(itemId, listener);
				if (previous != null) {
					notifier.removeValueChangeListener(previous);
				}
				notifier.addValueChangeListener(listener);
				return label;
			}
		});
		setPrimaryObjectParameterName("queueAlert");
		setComponentFactoryName("com.evleren.panel.admin.factory.AsteriskQueueAlertFactory");
	}

	@Override
	protected AsteriskQueueAlertConfiguration newObject() {

		// A new, default-constructed configuration.
		return new AsteriskQueueAlertConfiguration();
	}

}
