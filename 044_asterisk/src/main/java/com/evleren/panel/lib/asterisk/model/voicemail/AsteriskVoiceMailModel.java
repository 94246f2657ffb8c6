/*
 * Sits at the top of the voicemail tree: it holds contexts, each context holds boxes, each box
 * holds folders and each folder holds AsteriskVoiceMail messages, with every child keeping a
 * reference to its parent. It also carries an identifier plus the host, extension and URL prefix
 * for reaching voicemail files. As a Model it fires property events from its setters and
 * collection events named context from addContext and removeContext. Each level below repeats the
 * same add-then-fire and check-by-id-then-remove pattern.
 */
package com.evleren.panel.lib.asterisk.model.voicemail;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

public class AsteriskVoiceMailModel extends Model {

	private String identifier;

	private String resourceHost;
	private String resourceExtension;
	private String urlPrefix;

	private static final long serialVersionUID = 1L;

	/**
	 * Built only by the four-argument constructor; the no-argument one leaves it null along with
	 * every string field.
	 */
	private BaseIndexedCollection<AsteriskVoiceMailContext> contexts;

	public AsteriskVoiceMailModel() {
	}

	public AsteriskVoiceMailModel(String identifier, String resourceHost,
			String resourceExtension, String urlPrefix) {
		// Starts with an empty context collection. Contexts are then attached one at a time
		// through addContext, each taking this model through its own constructor.
		super();
		this.identifier = identifier;
		this.resourceHost = resourceHost;
		this.resourceExtension = resourceExtension;
		this.urlPrefix = urlPrefix;
		this.contexts = new BaseIndexedCollection<AsteriskVoiceMailContext>(
				AsteriskVoiceMailContext.class);
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @param identifier
	 *            the identifier to set
	 */
	public void setIdentifier(String identifier) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
		String oldValue = this.identifier;
		this.identifier = identifier;
		cs.firePropertyChange("identifier", oldValue, identifier);
	}

	public IndexedCollection<AsteriskVoiceMailContext> getContexts() {
		return this.contexts;
	}

	/**
	 * The context joins the collection before the event, so a listener can find it there; adding
	 * does not set the context's model reference.
	 */
	public void addContext(AsteriskVoiceMailContext context) {
		this.contexts.add(context);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "context",
				context);
	}

	public void removeContext(AsteriskVoiceMailContext context) {
		// Only a context whose id is present is removed; otherwise nothing changes and no event
		// fires.
		if (this.contexts.containsIndex("id", context.getId())) {
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
					"context", this.contexts.remove(context));
		}
	}

	/**
	 * @return the resourceHost
	 */
	public String getResourceHost() {
		return resourceHost;
	}

	/**
	 * @param resourceHost
	 *            the resourceHost to set
	 */
	public void setResourceHost(String resourceHost) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
		String oldValue = this.resourceHost;
		this.resourceHost = resourceHost;
		cs.firePropertyChange("resourceHost", oldValue, resourceHost);
	}

	/**
	 * @return the resourceExtension
	 */
	public String getResourceExtension() {
		return resourceExtension;
	}

	/**
	 * @param resourceExtension
	 *            the resourceExtension to set
	 */
	public void setResourceExtension(String resourceExtension) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
		String oldValue = this.resourceExtension;
		this.resourceExtension = resourceExtension;
		cs.firePropertyChange("resourceExtension", oldValue, resourceExtension);
	}

	/**
	 * @return the urlPrefix
	 */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/**
	 * @param urlPrefix
	 *            the urlPrefix to set
	 */
	public void setUrlPrefix(String urlPrefix) {
		PropertyChangeSupport cs = getPropertyChangeSupport();
		String oldValue = this.urlPrefix;
		this.urlPrefix = urlPrefix;
		cs.firePropertyChange("urlPrefix", oldValue, urlPrefix);
	}

	@Override
	public String toString() {
		return "AsteriskVoiceMailModel [identifier=" + identifier + "]";
	}
}
