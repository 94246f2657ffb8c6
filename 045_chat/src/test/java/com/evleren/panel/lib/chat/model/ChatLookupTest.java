/*
 * Builds chat sessions and a roster item in collections bound to a User, then checks lookups by
 * property name and value through getElements(). It also checks that a message added to a session
 * reaches a listener on that session's chatMessage collection exactly once, with the message as
 * the event value.
 */
package com.evleren.panel.lib.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evleren.panel.lib.chat.ChatConstants;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The chat user driver finds a user's sessions by thread and destination, and roster items by chat
 * user id, in the user's collections.
 */
public class ChatLookupTest {

    @Test
    public void sessionsAreFoundByThreadAndDestinationAndCollectTheirMessages() {
        User live = new User();
        User.UserCollection<ChatSession> sessions =
                new User.UserCollection<ChatSession>(live, ChatConstants.USER_PARAM_CHAT_SESSION_COLLECTION, ChatSession.class);
        // Both sessions share destination and source user but differ in thread id, so the thread
        // lookup below finds 1 session and the other two lookups find 2.
        ChatSession first = new ChatSession("thread-1", 1L, live, "bob", "Bob");
        ChatSession second = new ChatSession("thread-2", 2L, live, "bob", "Bob");
        sessions.addElement(first);
        sessions.addElement(second);

        assertEquals(1, sessions.getElements().getAll("threadId", "thread-1").size());
        assertEquals(2, sessions.getElements().getAll("destinationId", "bob").size());
        // The value matched here is an object, not a string: both sessions hold the same User.
        assertEquals(2, sessions.getElements().getAll("sourceUser", live).size());

        // Final so the anonymous listener can append to it.
        final List<CollectionChangeEvent> events = new ArrayList<CollectionChangeEvent>();
        first.addCollectionChangeListener("chatMessage", new CollectionChangeListener() {
            @Override
            public void collectionChange(CollectionChangeEvent event) {
                events.add(event);
            }
        });
        ChatMessage message = new ChatMessage(first, "bob", "Bob", 3L, "hi", false);
        first.addChatMessage(message);
        // Lookup by id works because ModelObject marks its id field as indexed.
        assertSame(message, first.getChatMessages().get("id", message.getId()));
        assertEquals(1, events.size());
        assertSame(message, events.get(0).getValue());
    }

    @Test
    public void rosterItemIsFoundByChatUserId() {
        User live = new User();
        User.UserCollection<ChatRosterItem> roster =
                new User.UserCollection<ChatRosterItem>(live, ChatConstants.USER_PARAM_CHAT_ROSTER, ChatRosterItem.class);
        ChatRosterItem item = new ChatRosterItem("bob@example.org");
        roster.addElement(item);
        assertSame(item, roster.getElements().get("chatUserId", "bob@example.org"));
    }
}
