/*
 * Shows one call history entry as four labels in a full-width row. A layout click listener on the
 * row reacts only to double clicks and calls every double click listener. These listeners get no
 * arguments, so each must already know which entry it was registered on. The setters only replace
 * label text.
 */
package com.evleren.panel.vaadin.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a call history: caller id, the account the call was on, date and time, and call
 * length. A double click on it reaches the double click listeners.
 */
public class CallHistoryComponent extends CustomComponent {
	private static final long serialVersionUID = 1L;

	public interface DoubleClickListener extends Serializable {
		void onDoubleClick();
	}

	private final Label callerIdLabel = new Label();
	private final Label callAccountLabel = new Label();
	private final Label dateTimeLabel = new Label();
	private final Label callLengthLabel = new Label();
	private final List<DoubleClickListener> listeners = new ArrayList<DoubleClickListener>();

	public CallHistoryComponent() {
		HorizontalLayout root = new HorizontalLayout(callerIdLabel, callAccountLabel, dateTimeLabel, callLengthLabel);
		root.setWidth("100%");
		root.setSpacing(true);
		// Ratio 1 on the caller id alone lets it take the leftover width, while the account, date
		// and length labels keep their natural size.
		root.setExpandRatio(callerIdLabel, 1.0f);
		callerIdLabel.addStyleName("call-history-callerid");
		callAccountLabel.addStyleName("call-history-account");
		dateTimeLabel.addStyleName("call-history-datetime");
		callLengthLabel.addStyleName("call-history-length");
		root.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				// The layout reports single clicks too; only a double click passes on.
				if (event.isDoubleClick()) {
					// Iterates over a copy, so a listener added during dispatch cannot break the
					// loop.
					for (DoubleClickListener listener : new ArrayList<DoubleClickListener>(listeners)) {
						listener.onDoubleClick();
					}
				}
			}
		});
		setCompositionRoot(root);
	}

	public void setCallerId(String callerId) {
		callerIdLabel.setValue(callerId);
	}

	public void setCallAccount(String callAccount) {
		callAccountLabel.setValue(callAccount);
	}

	public void setDateTime(String dateTime) {
		dateTimeLabel.setValue(dateTime);
	}

	public void setCallLength(String callLength) {
		callLengthLabel.setValue(callLength);
	}

	public void addDoubleClickListener(DoubleClickListener listener) {
		listeners.add(listener);
	}
}
