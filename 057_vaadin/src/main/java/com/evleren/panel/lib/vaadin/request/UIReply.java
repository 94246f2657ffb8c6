package com.evleren.panel.lib.vaadin.request;

/**
 * The answer to a UI request sent synchronously. No manager sends synchronously yet, so it holds
 * nothing.
 */
public class UIReply {
}
