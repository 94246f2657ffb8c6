package com.evleren.panel.lib.chat.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.core.model.User;

/**
 * One message of a chat session. A message is never changed once made; an error message carries
 * an i18n key as its body.
 */
public class ChatMessage extends ModelObject {
    private static final long serialVersionUID = 1L;

    private ChatSession chatSession;
    private User user;
    private String sourceId;
    private String sourceDisplayName;
    private long timestamp;
    private String body;
    private boolean error;

    public ChatMessage() {
        super();
    }

    public ChatMessage(ChatSession chatSession, String sourceId, String sourceDisplayName, long timestamp, String body,
            boolean error) {
        super();
        this.chatSession = chatSession;
        this.sourceId = sourceId;
        this.sourceDisplayName = sourceDisplayName;
        this.timestamp = timestamp;
        this.body = body;
        this.error = error;
    }

    /**
     * A message of a session shared by two users, sent by user.
     */
    public ChatMessage(User user, long timestamp, String body) {
        super();
        this.user = user;
        this.timestamp = timestamp;
        this.body = body;
    }

    public ChatSession getChatSession() {
        return chatSession;
    }

    public User getUser() {
        return user;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceDisplayName() {
        return sourceDisplayName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getBody() {
        return body;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "ChatMessage [sourceId=" + sourceId + ", timestamp=" + timestamp + ", error=" + error + "]";
    }
}
