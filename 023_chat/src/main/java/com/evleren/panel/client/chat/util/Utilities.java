/*
 * Builds an HTML presence tooltip: a header with a status icon and status text, then an optional
 * note, a localized return time and extra text, with user text escaped before it is inserted.
 */
package com.evleren.panel.client.chat.util;

import com.evleren.panel.client.ClientRootUI;

import java.text.DateFormat;
import java.util.Date;

public class Utilities
{
    private final static String I18N_KEY_RETURNING_LABEL = "com.evleren.panel.client.chat.util.Utilities.ReturningLabel";

    public static String generateChatPresenceToolTip( ClientRootUI rootUI, String statusType, String status, String note, long returnTime, String additionalText )
    {
        // String.valueOf turns a null type into the text "null" instead of throwing.
        String iconPath = "/client/VAADIN/themes/isymphony/images/chat_status_" + escapeHtml( String.valueOf( statusType ) ) + ".png";

        String description = "<div class=\"chat-status-tooltip\">" + "<div class=\"chat-status-header\">" + "<img class=\"chat-status-header-image\" src=\"" + iconPath + "\">"
                + "<div class=\"chat-status-header-text\">" + escapeHtml( String.valueOf( status ) ) + "</div>" + "</div>";

        if ( note != null && !note.equals( "" ) )
        {
            // Escaping runs before newlines become <br />, so the inserted tags stay markup.
            description += "<p>" + escapeHtml( note ).replace( "\n", "<br />" ) + "</p>";
        }

        // -1 means no return time; any other value is taken as epoch milliseconds and formatted in
        // the request's locale.
        if ( returnTime != -1 )
        {
            description += rootUI.__( I18N_KEY_RETURNING_LABEL ) + ":&nbsp;<span class=\"chat-status-return-time\">"
                    + DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, rootUI.getRequest().getLocale() ).format( new Date( returnTime ) ) + "</span>";
        }

        if ( additionalText != null && !additionalText.isEmpty() )
        {
            description += "<p>" + escapeHtml( additionalText ).replace( "\n", "<br />" ) + "</p>";
        }

        description += "</div>";

        return description;
    }

    // The presence texts are plain user text, so they must not be rendered as markup
    private static String escapeHtml( String text )
    {
        // "&" is replaced first; otherwise the "&" in the "&lt;" produced for "<" would become
        // "&amp;lt;".
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
    }
}
