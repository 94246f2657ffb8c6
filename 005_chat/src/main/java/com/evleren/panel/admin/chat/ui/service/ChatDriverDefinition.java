/*
 * Declares what a chat driver exposes: an id, name and description, a Vaadin settings form
 * component, and two commit hooks.
 */
package com.evleren.panel.admin.chat.ui.service;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Component;

public interface ChatDriverDefinition {
    String getChatDriverId();
    String getChatDriverName();
    String getChatDriverDescription();
    Component getCoreSettingDriverFormComponent();
    /**
     * Both hooks declare FieldGroup.CommitException, so callers must handle a failed commit.
     */
    void preCommit() throws FieldGroup.CommitException;
    void postCommit() throws FieldGroup.CommitException;
}
