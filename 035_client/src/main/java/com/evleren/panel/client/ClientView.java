/*
 * Declares a view that is given its matching presenter through setPresenter.
 */
package com.evleren.panel.client;

import com.vaadin.ui.Component;

public interface ClientView<T extends Component,V extends ClientView<T,V,VP>, VP extends ViewPresenter<T,V,VP>> {
	public void setPresenter( VP presenter );
}
