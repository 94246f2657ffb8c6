/*
 * Plain stand-in for the OSGiUI base class of lunifera's OSGi bridge for Vaadin, which no
 * registry serves. The program's UIs extend it and use only what com.vaadin.ui.UI offers; the
 * program itself hands them their bundle context.
 */
package org.lunifera.runtime.web.vaadin.osgi.common;

import com.vaadin.ui.UI;

/** A Vaadin UI that runs inside an OSGi framework. */
public abstract class OSGiUI extends UI {
	private static final long serialVersionUID = 1L;
}
