/*
 * Maps chat user ids to users, lets listeners follow mapping changes, and can announce that the
 * display name behind an id changed.
 */
package com.evleren.panel.server.core.chat.service;

import com.evleren.panel.lib.core.model.User;

public interface ChatUserIdService {

    User getUser(String chatUserId);

    void addChatUserIdMapping(String chatUserId, User user);

    User removeChatUserIdMapping(String chatUserId);

    void addChatUserIdMappingListener(ChatUserIdMappingListener chatUserIdMappingListener);

    void removeChatUserIdMappingListener(ChatUserIdMappingListener chatUserIdMappingListener);

    void fireChatUserIdDisplayNameChangedEvent(String chatUserId);

    interface ChatUserIdMappingListener {

        void onChatUserIdMappingChange(ChatUserIdMappingEvent chatUserIdMappingEvent);
    }

    /**
     * Base event type carrying the chat user id; the subtypes tell a mapping change, which also
     * carries the user, from a display-name change, which carries nothing more.
     */
    interface ChatUserIdMappingEvent {

        String getChatUserId();
    }

    interface ChatUserIdMappingChangedEvent extends ChatUserIdMappingEvent {

        User getUser();
    }

    interface ChatUserIdDisplayNameChangedEvent extends ChatUserIdMappingEvent {

    }
}
