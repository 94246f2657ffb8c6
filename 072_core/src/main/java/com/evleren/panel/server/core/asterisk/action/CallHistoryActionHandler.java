/*
 * Declares an empty handler class with no fields or methods.
 */
package com.evleren.panel.server.core.asterisk.action;

public class CallHistoryActionHandler {
}
