/*
 * Declares a presenter that returns its Vaadin component view through getView.
 */
package com.evleren.panel.client;

import com.vaadin.ui.Component;

public interface ViewPresenter<T extends Component,V extends ClientView<T,V,VP>,VP extends ViewPresenter<T,V,VP>> {
	public T getView();
}
