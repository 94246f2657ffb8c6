package com.evleren.panel.client.chat.notification;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.notification.ClientNotificationViewFactory;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the notification view for chat messages
 */
public class ChatNotificationViewFactory implements
        ClientNotificationViewFactory {

    private static final Logger logger = LoggerFactory
            .getLogger(ChatNotificationViewFactory.class);

    private static final String I18N_KEY_BODY = "com.evleren.panel.client.chat.notification.new_chat_message_body";

    @Override
    public Component getComponent(ClientRootUI app, Notification notification) {
        // Chat notifications supply only popup text and no component.
        return null;
    }

    @Override
    public String getPopupContents(ClientRootUI app, Notification notification) {
        ChatMessage chatMessage = getChatMessageFromNotification(app,
                notification);
        if (chatMessage == null) {
            return null;
        }
        // The localized template holds the placeholders %%from%% and %%excerpt%%.
        String value = app.__(I18N_KEY_BODY);

        String chatMessageBody = chatMessage.getBody();
        // Truncation happens before escaping so the cut never splits an entity such as &amp;. For
        // example, an 80-character body becomes 50 characters plus "...", which is 53.
        if (chatMessageBody.length() > 50) {
            chatMessageBody = chatMessageBody.substring(0, 50) + "...";
        }

        // Only the inserted values are escaped, because the result is used as HTML. The template
        // text itself is left as is.
        value = value.replace("%%from%%",
                escapeHtml(chatMessage.getSourceDisplayName()));
        value = value.replace("%%excerpt%%", escapeHtml(chatMessageBody));

        return value;
    }

    /**
     * Encodes the specified plain text for inclusion in HTML content.
     * 
     * @param text
     *            the plain text (may be {@code null})
     * @return the encoded text (never {@code null})
     */
    private static String escapeHtml(String text) {
        // A null value becomes an empty string, so a placeholder is still replaced.
        if (text == null) {
            return "";
        }
        // The initial capacity fits unescaped text. The builder grows when entities are appended.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the chat message associated with the specified notification by
     * examining its configuration string. If the corresponding chat session or
     * chat message is not found, it is logged and {@code null} is returned.
     * 
     * @param app
     *            the UI (not {@code null})
     * @param notification
     *            the notification (not {@code null})
     * @return the chat message (may be {@code null})
     */
    private ChatMessage getChatMessageFromNotification(ClientRootUI app,
            Notification notification) {
        // Parse the session and message IDs from the configuration
        String config = notification.getConfiguration();
        // The configuration is expected as two comma-separated key=value pairs, session first and
        // message second. The keys are ignored. For example, "session=42,message=7" yields "42"
        // and "7". A value containing ',' or '=' is cut at that character.
        String[] properties = config.split(",");
        String sessionProp = properties[0].split("=")[1];
        String messageProp = properties[1].split("=")[1];
        logger.debug("Rendering view for chat notification: [config={}]",
                config);

        // Get the corresponding chat session
        IndexedCollection<ChatSession> chatSessions = app.getCurrentUser()
                .getCollection(
                        "com.evleren.panel.chat.user.param.chatsessioncollection",
                        ChatSession.class);
        // Sessions are looked up by their "id" index in the client user's chat session collection.
        ChatSession chatSession = chatSessions.get("id",
                sessionProp);
        if (chatSession == null) {
            logger.error("Could not locate chat session for notification");
            return null;
        }

        // Get the original chat message
        ChatMessage chatMessage = chatSession.getChatMessages().get(
                "id", messageProp);
        // The message is logged and null is still returned, which makes getPopupContents return
        // null.
        if (chatMessage == null) {
            logger.error("Could not locate chat message for notification");
        }
        return chatMessage;
    }
}
