/*
 * Keeps an in-memory map from chat user ids to User objects and notifies registered listeners when
 * a mapping changes or when a display name change is announced. Map reads and writes are
 * serialized by synchronizing the instance methods, while listeners live in a concurrent set so
 * they can be added or removed without that lock. Mapping events are fired while the lock is still
 * held, so listeners run inside the synchronized add or remove call.
 */
package com.evleren.panel.server.core.chat;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.server.core.chat.service.ChatUserIdService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatUserIdManager implements ChatUserIdService {

    private final Map<String, User> chatUserIdMap;

    private final Set<ChatUserIdMappingListener> listeners;

    public ChatUserIdManager() {
        chatUserIdMap = new HashMap<String, User>();
        // Backed by a ConcurrentHashMap, so iterating while firing events does not throw
        // ConcurrentModificationException if listeners are added or removed at the same time.
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<ChatUserIdMappingListener, Boolean>());
    }

    @Override
    public synchronized User getUser(String chatUserId) {
        return chatUserIdMap.get(chatUserId);
    }

    @Override
    public synchronized void addChatUserIdMapping(String chatUserId, User user) {
        User oldUser = chatUserIdMap.get(chatUserId);
        // Reference comparison: re-adding the identical User object is a no-op with no event,
        // while an equal but distinct User replaces the old one and fires. Passing null for an
        // unmapped id also does nothing, since get returns null.
        if (user != oldUser) { // compare by ref.
            chatUserIdMap.put(chatUserId, user);
            fireChatUserIdChangedMappingEvent(chatUserId, user);
        }
    }

    @Override
    public synchronized User removeChatUserIdMapping(String chatUserId) {
        User user = chatUserIdMap.remove(chatUserId);
        // Fires only when a mapping was actually removed; the event carries a null user to signal
        // the removal.
        if (user != null) {
            fireChatUserIdChangedMappingEvent(chatUserId, null);
        }
        return user;
    }

    @Override
    public void addChatUserIdMappingListener(ChatUserIdMappingListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChatUserIdMappingListener(ChatUserIdMappingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Not synchronized, so it can run alongside mapping changes; listeners receive this event
     * through the same callback as mapping events.
     */
    @Override
    public void fireChatUserIdDisplayNameChangedEvent(String chatUserId) {

        ChatUserIdDisplayNameChangedEvent e = new ChatUserIdDisplayNameChangedEventImpl(chatUserId);
        for (ChatUserIdMappingListener l : listeners) {
            l.onChatUserIdMappingChange(e);
        }
    }

    private void fireChatUserIdChangedMappingEvent(String chatUserId, User user) {

        ChatUserIdMappingEvent e = new ChatUserIdMappingChangedEventImpl(chatUserId, user);
        for (ChatUserIdMappingListener l : listeners) {
            l.onChatUserIdMappingChange(e);
        }
    }

    /**
     * Base event carrying only the chat user id; one subclass adds the new user (null on removal),
     * the other adds nothing.
     */
    private static class ChatUserIdMappingEventImpl implements ChatUserIdMappingEvent {

        private final String chatUserId;

        public ChatUserIdMappingEventImpl(String chatUserId) {
            this.chatUserId = chatUserId;
        }

        @Override
        public String getChatUserId() {
            return chatUserId;
        }

    }

    private static class ChatUserIdMappingChangedEventImpl extends ChatUserIdMappingEventImpl implements ChatUserIdMappingChangedEvent {

        private final User user;

        public ChatUserIdMappingChangedEventImpl(String chatUserId, User user) {
            super(chatUserId);
            this.user = user;
        }

        @Override
        public User getUser() {
            return user;
        }
    }

    private static class ChatUserIdDisplayNameChangedEventImpl extends ChatUserIdMappingEventImpl implements ChatUserIdDisplayNameChangedEvent {

        public ChatUserIdDisplayNameChangedEventImpl(String chatUserId) {
            super(chatUserId);
        }
    }

}
