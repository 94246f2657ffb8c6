/*
 * Mutable bean that carries a desktop notification's title, body, icon and timeout, under a
 * message type name that cannot be changed.
 */
package com.evleren.panel.client.desktop.ws.message;

public class DesktopNotificationMessage {

    /**
     * Static and final with no setter, so getMessage returns "desktopNotification" for every
     * instance, whatever else is set.
     */
    private static final String message = "desktopNotification";
    private String title;
    private String body;
    private String icon;
    private int timeout;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
