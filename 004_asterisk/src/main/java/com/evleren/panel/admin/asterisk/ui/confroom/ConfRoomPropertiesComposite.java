/*
 * Edit view for a single conference room, built on AdministrationEditComposite. The constructor
 * looks up the Asterisk administration session and sets the room to edit, or null for a new one.
 * It also wires a side list over all rooms in the configuration model and passes the base class a
 * factory name and the "confRoom" parameter name. newObject supplies a blank room whose text
 * properties are empty strings.
 */
package com.evleren.panel.admin.asterisk.ui.confroom;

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
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;

public class ConfRoomPropertiesComposite extends AdministrationEditComposite<AsteriskConfRoomConfiguration> {
	private static final long serialVersionUID = 5191629888588670018L;
	
	private AsteriskAdministrationSession session;

	public ConfRoomPropertiesComposite(AdministrationRootUI rootUI, AsteriskConfRoomConfiguration confRoom) {
		super(rootUI);
		// The session is looked up by the class name of AsteriskAdministrationSession and cast.
		// The rest of the constructor uses only its configuration model.
		session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession(AsteriskAdministrationSession.class.getName());
		
		setShowList(true);
		setObject(confRoom);
		setListContainer(new BeanItemContainer<AsteriskConfRoomConfiguration>(AsteriskConfRoomConfiguration.class));
		setParentAndCollection(session.getConfigurationModel(), "confRoom", session.getConfigurationModel().getConfRooms());
		// The name column shows "name (identifier)". For example, a room named Sales with
		// identifier 700 shows "Sales (700)".
		setListHeaderColumnName("name", new Table.ColumnGenerator() {
			private static final long serialVersionUID = -4394600894826631376L;
			// Keyed by item id, so each row keeps at most one listener that this generator
			// registered.
			private final Map<Object, Property.ValueChangeListener> listeners = new HashMap<Object, Property.ValueChangeListener>();
			@Override public Object generateCell(Table source, Object itemId, Object columnId) {
				BeanItem<AsteriskConfRoomConfiguration> item = (BeanItem<AsteriskConfRoomConfiguration>) source.getItem(itemId);
				final AsteriskConfRoomConfiguration confRoom = item.getBean();
				final Label label = new Label(getNameAndIdentifier(confRoom));
				label.addStyleName("column-type-value");
				
				// One listener serves both the name and the identifier properties, because the
				// label text depends on both. It rebuilds the text from the bean whenever either
				// property changes.
				Property.ValueChangeListener listener = new Property.ValueChangeListener() {
					private static final long serialVersionUID = 1L;
					@Override public void valueChange(Property.ValueChangeEvent event) {
						label.setValue(getNameAndIdentifier(confRoom));
					}
				};
				// When a row's cell is generated again, put returns the listener from the earlier
				// call. That listener is removed from both properties before the new one is added,
				// so stale labels stop updating and listeners do not pile up.
				Property.ValueChangeListener previous = listeners.put(itemId, listener);
				Property<String> propName = source.getContainerProperty(itemId, "name");
				if (previous != null) ((Property.ValueChangeNotifier)propName).removeValueChangeListener(previous);
				((Property.ValueChangeNotifier)propName).addValueChangeListener(listener);
				Property<String> propIdentifier = source.getContainerProperty(itemId, "identifier");
				if (previous != null) ((Property.ValueChangeNotifier)propIdentifier).removeValueChangeListener(previous);
				((Property.ValueChangeNotifier)propIdentifier).addValueChangeListener(listener);
				return label;
			}
			final String getNameAndIdentifier(AsteriskConfRoomConfiguration confRoom) {
				return confRoom.getName()+" ("+confRoom.getIdentifier()+")";
			}
		});
		setPrimaryObjectParameterName("confRoom");
		setComponentFactoryName("com.evleren.panel.admin.factory.AsteriskConfRoomFormSection");
	}

	@Override
	protected AsteriskConfRoomConfiguration newObject() {
		AsteriskConfRoomConfiguration result = new AsteriskConfRoomConfiguration();
		// Fields start as empty strings rather than null, so a fresh room's list label reads " ()"
		// rather than "null (null)".
		result.setName("");
		result.setIdentifier("");
		result.setDestinationExtension("");
		result.setDestinationContext("");
		return result;
	}
}
