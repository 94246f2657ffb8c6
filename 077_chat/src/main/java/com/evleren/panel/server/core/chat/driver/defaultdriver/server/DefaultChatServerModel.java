/*
 * Keeps two indexed collections, chat sessions and roster items, and announces each add and each
 * remove of an indexed item as a collection-change event named after the item kind. The collection
 * is always updated before its event fires, so listeners on the inherited change support see the
 * new contents.
 */
package com.evleren.panel.server.core.chat.driver.defaultdriver.server;

import com.evleren.panel.lib.chat.model.ChatRosterItem;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

public class DefaultChatServerModel extends Model {

    private static final long serialVersionUID = -2695651637262669883L;

    private final BaseIndexedCollection<ChatSession> chatSessions;

    private final BaseIndexedCollection<ChatRosterItem> chatRosterItems;

    public DefaultChatServerModel() {
        super();
        this.chatSessions = new BaseIndexedCollection<>(ChatSession.class);
        this.chatRosterItems = new BaseIndexedCollection<>(ChatRosterItem.class);
    }

    public IndexedCollection<ChatSession> getChatSessions() {
        return chatSessions;
    }

    public void addChatSession(ChatSession chatSession) {
        chatSessions.add(chatSession);
        // The add comes first, so a listener reacting to this ADD event already finds the session
        // in the collection.
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "chatSession", chatSession);
    }

    public void removeChatSession(ChatSession chatSession) {
        // Removal and its REMOVE event happen only when an item with this id is indexed, so
        // removing an unknown session fires nothing; the argument must be non-null because its id
        // is read first.
        if (chatSessions.containsIndex("id", chatSession.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "chatSession", chatSessions.remove(chatSession));
        }
    }

    public IndexedCollection<ChatRosterItem> getChatRosterItems() {
        return chatRosterItems;
    }

    public void addChatRosterItem(ChatRosterItem chatRosterItem) {
        chatRosterItems.add(chatRosterItem);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "chatRosterItem", chatRosterItem);
    }

    public void removeChatRosterItem(ChatRosterItem chatRosterItem) {
        if (chatRosterItems.containsIndex("id", chatRosterItem.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "chatRosterItem", chatRosterItems.remove(chatRosterItem));
        }
    }
}
