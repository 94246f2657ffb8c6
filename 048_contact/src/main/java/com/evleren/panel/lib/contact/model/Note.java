/*
 * Observable note with a title and a body, kept in the model Contact's notes collection; unlike
 * the database Note, it has no contact id and its fields start null.
 */
package com.evleren.panel.lib.contact.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

public class Note extends ModelObject {

    private static final long serialVersionUID = 1L;

    private String title;
    private String body;

    public Note() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldTitle = this.title;
        this.title = title;
        propertyChangeSupport.firePropertyChange("title", oldTitle, title);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldBody = this.body;
        this.body = body;
        // Fires body with old and new text, skipped when both are equal and non-null.
        propertyChangeSupport.firePropertyChange("body", oldBody, body);
    }
}
