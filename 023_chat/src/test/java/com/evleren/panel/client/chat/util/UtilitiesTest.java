/*
 * Checks the chat presence tooltip builder. HTML in the status texts is escaped, a newline becomes
 * "<br />", the status name picks its icon, and opening and closing div tags balance.
 */
package com.evleren.panel.client.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The chat presence tooltip shows the user's own texts as text, with their line breaks.
 */
public class UtilitiesTest {

	@Test
	public void presenceTextsAreEscapedAndKeepLineBreaks() {
		final String tip = Utilities.generateChatPresenceToolTip(null, "away", "<b>Out</b>", "lunch\n& back", -1, null);
		assertTrue(tip.contains("chat_status_away.png"));
		assertTrue(tip.contains("&lt;b&gt;Out&lt;/b&gt;"));
		assertTrue(tip.contains("<p>lunch<br />&amp; back</p>"));
		assertFalse(tip.contains("<b>"));
	}

	@Test
	public void everyOpenedDivIsClosed() {
		final String tip = Utilities.generateChatPresenceToolTip(null, "away", "Out", "lunch", -1, "back soon");
		// Splitting with a limit of -1 keeps trailing empty parts, so each count is the number of
		// tags plus one, and the two counts match only when the tags balance.
		assertEquals(tip.split("<div", -1).length, tip.split("</div>", -1).length);
	}
}
