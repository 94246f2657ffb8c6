/*
 * Stand-in for the Vaadin 7 CSSInject add-on, which no registry serves. Own code written from
 * this program's callers: an extension of a UI whose styles text the small browser script beside
 * this class (cssinject_connector.js) writes into one style element of the page.
 */
package org.vaadin.cssinject;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.shared.JavaScriptExtensionState;
import com.vaadin.ui.UI;

@JavaScript("cssinject_connector.js")
public class CSSInject extends AbstractJavaScriptExtension {
	private static final long serialVersionUID = 1L;

	public CSSInject(UI target) {
		extend(target);
	}

	/** Replaces the injected style sheet text with the given one. */
	public void setStyles(String styles) {
		getState().styles = styles;
	}

	public String getStyles() {
		return getState(false).styles;
	}

	@Override
	protected CSSInjectState getState() {
		return (CSSInjectState) super.getState();
	}

	@Override
	protected CSSInjectState getState(boolean markAsDirty) {
		return (CSSInjectState) super.getState(markAsDirty);
	}

	/** What the browser script reads. */
	public static class CSSInjectState extends JavaScriptExtensionState {
		private static final long serialVersionUID = 1L;
		public String styles = "";
	}
}
