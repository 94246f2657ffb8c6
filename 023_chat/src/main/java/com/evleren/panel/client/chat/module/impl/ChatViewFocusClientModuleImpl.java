/*
 * Keeps, for one UI, a set of registered chat session destination IDs and, apart from it, a map
 * from destination ID to the focus listeners waiting on that ID. Firing an ID looks up its
 * listener set and calls each listener in turn. The ID set is a copy-on-write set, so register,
 * unregister and lookup take no lock, while every access to the listener map runs under the
 * instance lock. The two structures are independent: registering an ID adds no listeners, and
 * firing does not check registration.
 */
package com.evleren.panel.client.chat.module.impl;

import com.evleren.panel.client.chat.module.ChatViewFocusClientModule;
import com.evleren.panel.client.module.BaseClientModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Primary implementation of {@link ChatViewFocusClientModule}
 * 
 * <p>
 * The following fields must be accessed in a synchronized context:
 * {@link #focusListeners}
 * </p>
 */
public class ChatViewFocusClientModuleImpl extends BaseClientModule implements
        ChatViewFocusClientModule {

    private static final Logger logger = LoggerFactory
            .getLogger(ChatViewFocusClientModule.class);
    /**
     * Copy-on-write lets hasChatSessionDestId read without locking; registering an ID twice keeps
     * one entry, so a single unregister removes it.
     */
    private final Set<String> destinationIds = new CopyOnWriteArraySet<>();
    /**
     * Every set stored here is non-empty, because entries are created on the first add and dropped
     * when their last listener is removed.
     */
    private final Map<String, Set<FocusListener>> focusListeners = new HashMap<>();

    public String getFactoryName() {
        return FACTORY_NAME;
    }

    public Class<?> getClassReference() {
        return ChatViewFocusClientModule.class;
    }

    @Override
    public void registerChatSessionDestId(String chatSessionDestinationId) {
        logger.debug("Registering chat session destination rootUI:{} id:{}",
                rootUI.hashCode(), chatSessionDestinationId);
        destinationIds.add(chatSessionDestinationId);
    }

    @Override
    public void unRegisterChatSessionDestId(String chatSessionDestinationId) {
        logger.debug(
                "UnRegistering chat session destination rootUI:{} id:{}",
                rootUI.hashCode(), chatSessionDestinationId);
        destinationIds.remove(chatSessionDestinationId);
    }

    @Override
    public boolean hasChatSessionDestId(String chatSessionDestinationId) {
        return destinationIds.contains(chatSessionDestinationId);
    }

    @Override
    public synchronized void addFocusListener(String chatSessionDestinationId,
            FocusListener listener) {
        logger.debug(
                "Adding focus listener rootUI:{} destinationId:{} listener:{}",
                rootUI.hashCode(), chatSessionDestinationId, listener);
        Set<FocusListener> listeners = focusListeners
                .get(chatSessionDestinationId);
        if (listeners == null) {
            // A HashSet means a listener added twice for one ID is stored once and called once per
            // fire, and the call order is unspecified.
            listeners = new HashSet<>();
            focusListeners.put(chatSessionDestinationId, listeners);
        }
        listeners.add(listener);
    }

    @Override
    public synchronized void removeFocusListener(
            String chatSessionDestinationId, FocusListener listener) {
        logger.debug(
                "Removing focus listener rootUI:{} destinationId:{} listener:{}",
                rootUI.hashCode(), chatSessionDestinationId, listener);
        Set<FocusListener> listeners = focusListeners
                .get(chatSessionDestinationId);
        if (listeners != null) {
            listeners.remove(listener);
            // Dropping the emptied entry makes fireViewListeners return false once the last
            // listener for that ID is gone.
            if (listeners.isEmpty()) {
                focusListeners.remove(chatSessionDestinationId);
            }
        }
    }

    @Override
    public synchronized boolean fireViewListeners(String chatSessionDestinationId) {
        Set<FocusListener> listeners = focusListeners
                .get(chatSessionDestinationId);
        if (listeners != null) {
            logger.debug(
                    "Firing view focus listeners rootUI:{} destinationId:{}",
                    rootUI.hashCode(), chatSessionDestinationId);
            // A listener must not add or remove listeners for this ID on this thread, because that
            // changes the HashSet during iteration, which throws ConcurrentModificationException.
            for (FocusListener listener : listeners) {
                listener.focusChatSessionView();
            }
            return true;
        }
        return false;
    }
}
