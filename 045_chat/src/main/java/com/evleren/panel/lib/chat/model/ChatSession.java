/*
 * Models one side of a chat: who started it, with whom, per-side dismissed flags and typing
 * states, and its messages. The two constructors give two kinds of session. One is addressed by
 * thread id and destination id with a display name. The other is shared by two users and leaves
 * those fields null. Each setter stores the new value before firing a property-change event
 * carrying the old one. Adding a message fires a chatMessage collection event, and the class has
 * no method to remove one.
 */
package com.evleren.panel.lib.chat.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.core.model.User;

import java.beans.PropertyChangeSupport;

/**
 * A user's side of a chat thread with one destination chat user. Every participant of a thread has
 * a session of its own, all sharing the thread id.
 */
public class ChatSession extends ModelObject {
    private static final long serialVersionUID = 1L;

    public enum ChatState {
        IDLE, TYPING, PAUSED
    }

    /**
     * Plain Indexed rather than Indexed(true), as every participant's session carries the same
     * thread id.
     */
    @IndexedCollection.Indexed
    private String threadId;

    private long timeStarted;

    @IndexedCollection.Indexed
    private User sourceUser;

    @IndexedCollection.Indexed
    private String destinationId;

    private String destinationDisplayName;

    /**
     * Set only on a session the two users share in the core chat model, where each side keeps its
     * own dismissed flag and chat state.
     */
    @IndexedCollection.Indexed
    private User destinationUser;

    private boolean sourceDismissed;
    private boolean destinationDismissed;
    private ChatState sourceUserChatState = ChatState.IDLE;
    private ChatState destinationUserChatState = ChatState.IDLE;

    /**
     * The user whose client should bring the session to front; set to null and back to fire again.
     */
    private User forceFocusUser;

    /**
     * Separate from the two per-side states above; each has its own setter and event name.
     */
    private ChatState chatState = ChatState.IDLE;

    /**
     * Created with every instance, the no-argument one included, so messages can be added at once.
     */
    private final BaseIndexedCollection<ChatMessage> chatMessages = new BaseIndexedCollection<ChatMessage>(ChatMessage.class);

    public ChatSession() {
        super();
    }

    /**
     * Thread-based form: destinationUser stays null, both dismissed flags start false and every
     * state starts IDLE.
     */
    public ChatSession(String threadId, long timeStarted, User sourceUser, String destinationId,
            String destinationDisplayName) {
        super();
        this.threadId = threadId;
        this.timeStarted = timeStarted;
        this.sourceUser = sourceUser;
        this.destinationId = destinationId;
        this.destinationDisplayName = destinationDisplayName;
    }

    /**
     * Shared form: threadId, destinationId and the display name stay null.
     */
    public ChatSession(long timeStarted, User sourceUser, User destinationUser) {
        super();
        this.timeStarted = timeStarted;
        this.sourceUser = sourceUser;
        this.destinationUser = destinationUser;
    }

    public String getThreadId() {
        return threadId;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public User getSourceUser() {
        return sourceUser;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getDestinationDisplayName() {
        return destinationDisplayName;
    }

    /**
     * Of the identifying fields, only the destination's display name can change after
     * construction; the ids, users and start time have no setters.
     */
    public void setDestinationDisplayName(String destinationDisplayName) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldDestinationDisplayName = this.destinationDisplayName;
        this.destinationDisplayName = destinationDisplayName;
        propertyChangeSupport.firePropertyChange("destinationDisplayName", oldDestinationDisplayName, destinationDisplayName);
    }

    public ChatState getChatState() {
        return chatState;
    }

    public void setChatState(ChatState chatState) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        ChatState oldChatState = this.chatState;
        this.chatState = chatState;
        propertyChangeSupport.firePropertyChange("chatState", oldChatState, chatState);
    }

    public User getDestinationUser() {
        return destinationUser;
    }

    public boolean isSourceDismissed() {
        return sourceDismissed;
    }

    /**
     * Setting a flag to its current value fires nothing, as PropertyChangeSupport skips equal
     * values.
     */
    public void setSourceDismissed(boolean sourceDismissed) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean oldSourceDismissed = this.sourceDismissed;
        this.sourceDismissed = sourceDismissed;
        propertyChangeSupport.firePropertyChange("sourceDismissed", oldSourceDismissed, sourceDismissed);
    }

    public boolean isDestinationDismissed() {
        return destinationDismissed;
    }

    public void setDestinationDismissed(boolean destinationDismissed) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean oldDestinationDismissed = this.destinationDismissed;
        this.destinationDismissed = destinationDismissed;
        propertyChangeSupport.firePropertyChange("destinationDismissed", oldDestinationDismissed, destinationDismissed);
    }

    public ChatState getSourceUserChatState() {
        return sourceUserChatState;
    }

    public void setSourceUserChatState(ChatState sourceUserChatState) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        ChatState oldSourceUserChatState = this.sourceUserChatState;
        this.sourceUserChatState = sourceUserChatState;
        propertyChangeSupport.firePropertyChange("sourceUserChatState", oldSourceUserChatState, sourceUserChatState);
    }

    public ChatState getDestinationUserChatState() {
        return destinationUserChatState;
    }

    public void setDestinationUserChatState(ChatState destinationUserChatState) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        ChatState oldDestinationUserChatState = this.destinationUserChatState;
        this.destinationUserChatState = destinationUserChatState;
        propertyChangeSupport.firePropertyChange("destinationUserChatState", oldDestinationUserChatState, destinationUserChatState);
    }

    /**
     * There is no getter, so listeners learn the user only from the event's new value.
     */
    public void setForceFocusUser(User forceFocusUser) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        User oldForceFocusUser = this.forceFocusUser;
        this.forceFocusUser = forceFocusUser;
        propertyChangeSupport.firePropertyChange("forceFocusUser", oldForceFocusUser, forceFocusUser);
    }

    public IndexedCollection<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    /**
     * The message is added before the event fires, so listeners already find it in the collection.
     */
    public void addChatMessage(ChatMessage chatMessage) {
        chatMessages.add(chatMessage);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "chatMessage", chatMessage);
    }

    @Override
    public String toString() {
        // Messages, the per-side states and the dismissed flags are not part of the text.
        return "ChatSession [threadId=" + threadId + ", sourceUser=" + sourceUser + ", destinationId=" + destinationId
                + ", chatState=" + chatState + "]";
    }
}
