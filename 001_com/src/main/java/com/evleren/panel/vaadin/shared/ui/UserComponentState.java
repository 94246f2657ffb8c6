package com.evleren.panel.vaadin.shared.ui;

import com.vaadin.shared.AbstractComponentState;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of a user component. The status icon is the state resource "statusIcon"; the
 * account popup items and buttons travel through UserComponentClientRpc.
 */
public class UserComponentState extends AbstractComponentState {
	private static final long serialVersionUID = 1L;

	public String username = "";
	public String status = "";
	public String userStatusIconToolTip;
	public boolean licensed = true;
	public String unlicensedText = "";
	public boolean draggable;
	public String convName = "";
	public String convCount = "";
	/** Start of the shown conversation in epoch milliseconds, -1 for none. */
	public long convStartTime = -1;
	public boolean convSwitcherVisible;
	public List<String> convStyles = new ArrayList<String>();
}
