/*
 * Modal, non-resizable window with no close button that asks a yes/no question and reports the
 * answer to a Consumer. Callers chain onAnwser to register the handler, then call ask to set the
 * question text and add the window to the current UI. The no button passes false and ok passes
 * true to the handler, if one is set, and then each closes the window.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.function.Consumer;

public class ConfirmationDialog2 extends Window {

	private static final long serialVersionUID = -178525727861973410L;

	private final Button ok;
	private final Button no;
	private final Label question = new Label("");
	/**
	 * Stays null until onAnwser is called; without a handler, both buttons only close the window.
	 */
	private Consumer<Boolean> doAction;

	public ConfirmationDialog2(String title, String confirm, String cancel) {
		super(title);

		ok = new Button(confirm);
		ok.setClickShortcut(KeyCode.ENTER);
		
		no = new Button(cancel);
		no.setClickShortcut(KeyCode.ESCAPE);
		
		// The intersection cast makes the lambda also implement Serializable, so it can be
		// serialized together with the window.
		no.addClickListener((Button.ClickListener & Serializable) event -> {
				if (doAction != null)
					doAction.accept(false);
				// The handler runs before close, so it is called while the window is still
				// attached.
				close();
		});

		ok.addClickListener((Button.ClickListener & Serializable) event -> {
				if (doAction != null)
					doAction.accept(true);
				close();
		});
		this.setModal(true);
		this.setResizable(false);
		// With the close button hidden, the dialog's own ways to close are the two buttons and
		// their Escape and Enter shortcuts, each of which reports an answer.
		this.setClosable(false);
		this.center();

		final VerticalLayout container = new VerticalLayout();
		final HorizontalLayout content = new HorizontalLayout();
		final HorizontalLayout buttons = new HorizontalLayout();
		final HorizontalLayout center = new HorizontalLayout();
		center.addComponent(no);
		center.addComponent(ok);
		center.setSpacing(true);

		container.setMargin(true);
		content.addComponent(question);
		// The button row fills the full width so the inner row can be centred inside it.
		buttons.setSizeFull();
		buttons.addComponent(center);
		buttons.setComponentAlignment(center, Alignment.MIDDLE_CENTER);

		container.addComponent(content);
		container.addComponent(buttons);

		this.setContent(container);
	}

	/**
	 * Returns this for chaining, and calling it again replaces the earlier handler.
	 */
	public ConfirmationDialog2 onAnwser(Consumer<Boolean> doAction) {
		this.doAction = doAction;
		return this;
	}
	
	public void ask(String question) {
		this.question.setCaption(question);
		// Must run where UI.getCurrent() is set, such as a request thread or an access block.
		UI.getCurrent().addWindow(this);
	}

}
