/*
 * Represents one voicemail context of an AsteriskVoiceMailModel, named by the context string, and
 * owns the voicemail boxes under it. Setting model or context fires a property event, while
 * addVoiceMailBox and removeVoiceMailBox fire collection events named voiceMailBox.
 */
package com.evleren.panel.lib.asterisk.model.voicemail;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class AsteriskVoiceMailContext extends ModelObject {
	private static final long serialVersionUID = 1L;
	private AsteriskVoiceMailModel model;

	@IndexedCollection.Indexed(true)
	private String context;

	/**
	 * Null after the no-argument constructor, so adding or removing boxes then throws.
	 */
	private BaseIndexedCollection<AsteriskVoiceMailBox> voiceMailBoxes;

	public AsteriskVoiceMailContext() {
	}

	public AsteriskVoiceMailContext(AsteriskVoiceMailModel model, String context) {
		super();
		this.model = model;
		this.context = context;
		this.voiceMailBoxes = new BaseIndexedCollection<AsteriskVoiceMailBox>(
				AsteriskVoiceMailBox.class);
	}

	public AsteriskVoiceMailModel getModel() {
		return model;
	}

	public void setModel(AsteriskVoiceMailModel model) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
		AsteriskVoiceMailModel oldValue = this.model;
		this.model = model;
		cs.firePropertyChange("model", oldValue, model);
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(String context) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
		String oldValue = this.context;
		this.context = context;
		cs.firePropertyChange("context", oldValue, context);
	}

	public IndexedCollection<AsteriskVoiceMailBox> getVoiceMailBoxes() {
		return this.voiceMailBoxes;
	}

	public void addVoiceMailBox(AsteriskVoiceMailBox voiceMailBox) {
		// Stored before the event fires, so a listener can already see the box in
		// getVoiceMailBoxes.
		this.voiceMailBoxes.add(voiceMailBox);
		getCollectionChangeSupport().fireCollectionChange(
				CollectionChangeEvent.Type.ADD, "voiceMailBox", voiceMailBox);
	}

	public void removeVoiceMailBox(AsteriskVoiceMailBox voiceMailBox) {
		// A box is removed only when its id is found; the result of remove becomes the REMOVE
		// event's payload, sent after the box is gone. An unknown box changes nothing and fires
		// nothing.
		if (this.voiceMailBoxes.containsIndex("id", voiceMailBox.getId())) {
			ModelObject value = this.voiceMailBoxes.remove(voiceMailBox);
			getCollectionChangeSupport().fireCollectionChange(
					CollectionChangeEvent.Type.REMOVE, "voiceMailBox", value);
		}
	}

	@Override
	public String toString() {
		return "AsteriskVoiceMailContext [context=" + context + "]";
	}
}
