/*
 * Holds the chat sessions in an indexed collection and fires a collection-change event named
 * chatSession whenever one is added or removed through its methods.
 */
package com.evleren.panel.lib.chat.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

/**
 * The core server's chat model: every chat session it holds.
 */
public class ChatModel extends Model {
    private static final long serialVersionUID = 1L;

    private final BaseIndexedCollection<ChatSession> chatSessions = new BaseIndexedCollection<ChatSession>(ChatSession.class);

    public IndexedCollection<ChatSession> getChatSessions() {
        return chatSessions;
    }

    /**
     * There is no duplicate check, so adding the same session twice fires a second ADD event.
     */
    public void addChatSession(ChatSession chatSession) {
        chatSessions.add(chatSession);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "chatSession", chatSession);
    }

    public void removeChatSession(ChatSession chatSession) {
        // A session not found by id fires nothing; otherwise the event carries what remove
        // returned.
        if (chatSessions.containsIndex("id", chatSession.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "chatSession", chatSessions.remove(chatSession));
        }
    }
}
