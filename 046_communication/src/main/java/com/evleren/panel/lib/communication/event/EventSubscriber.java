package com.evleren.panel.lib.communication.event;

/**
 * Subscribes to events.
 *
 */
public interface EventSubscriber {
    /**
     * Subscribe to events. Implement the handle method in the listener.
     *
     * @param eventType The type of event you're interested in.
     * @param listener  Your event listener.
     */
    void addEventListener(String eventType, EventListener listener);

    /**
     * Remove an event listener.
     *
     * @param eventType The type of event you wanna remove from.
     * @param listener  Your event listener.
     */
    void removeEventListener(String eventType, EventListener listener);

    /**
     * Every event listener must implement this method.
     */
    public interface EventListener {
        /**
         * @param event The event you're handling.
         */
        void handleEvent(Event event);
    }
}
