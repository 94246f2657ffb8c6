package com.evleren.panel.client.chat.module;

import com.evleren.panel.client.module.ViewClientModule;

/**
 * Provides the functionality to focus the open chat session window when someone
 * is trying to initiate one.
 * 
 * <p>
 * Several listeners may be registered per chat session destination ID.
 * </p>
 */
public interface ChatViewFocusClientModule extends ViewClientModule {

    /**
     * Listener that receives notices if a view is to be focused to the
     * foreground.
     */
    public interface FocusListener {

        /**
         * Handles focusing the chat session view.
         */
        public void focusChatSessionView();
    }

    /**
     * Returned by ChatViewFocusClientModuleImpl.getFactoryName. Registered destination IDs and
     * focus listeners are kept independently. Registering an ID adds no listener, and
     * fireViewListeners does not consult the registered IDs.
     */
    public static final String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.model.chat.viewfocus";

    /**
     * Registers the specified chat session destination ID.
     * 
     * @param chatSessionDestId
     *            the new chat session destination ID (not {@code null})
     */
    public void registerChatSessionDestId(String chatSessionDestId);

    /**
     * Unregisters the specified chat session destination ID.
     * 
     * @param chatSessionDestId
     *            the chat session destination ID (not {@code null})
     */
    public void unRegisterChatSessionDestId(String chatSessionDestId);

    /**
     * Checks whether the specified chat session destination ID is already
     * registered.
     * 
     * @param chatSessionDestId
     *            the chat session destination ID (not {@code null})
     * @return {@code true} if and only if the destination ID is already
     *         registered
     */
    public boolean hasChatSessionDestId(String chatSessionDestId);

    /**
     * Adds the specified focus listener to the listener set.
     * 
     * @param chatSessionDestId
     *            the chat session destination ID (not {@code null})
     * @param listener
     *            the new listener (not {@code null})
     */
    public void addFocusListener(String chatSessionDestId,
            FocusListener listener);

    /**
     * Removes the specified focus listener from the listener set.
     * 
     * @param chatSessionDestId
     *            the chat session destination ID (not {@code null})
     * @param listener
     *            the listener to remove (not {@code null})
     */
    public void removeFocusListener(String chatSessionDestId,
            FocusListener listener);

    /**
     * Fires all the view focus listeners for the specified chat session
     * destination ID. If a fired listener throws an exception, the exception
     * will be propagated and any remaining registered listeners will not be
     * fired.
     * 
     * @param chatSessionDestId
     *            the chat session destination ID (not {@code null})
     * @return {@code true} if and only if there was an attached focus listener
     */
    public boolean fireViewListeners(String chatSessionDestId);
}
