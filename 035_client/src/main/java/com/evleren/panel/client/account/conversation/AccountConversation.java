/*
 * Defines the abstract model of a conversation tied to a user account. Each conversation reports
 * its account, a Status, a timestamp and an inactive flag, and builds a Vaadin component for a
 * given view type and party. Any actions it shows are reported back through the supplied action
 * listener, and Status carries a style name together with a priority used for ordering.
 */
package com.evleren.panel.client.account.conversation;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;

public abstract class AccountConversation {

    public static class Status implements Comparable<Status> {
        protected int priority;
        protected String styleName;

        public Status(int priority, String styleName) {
            this.priority = priority;
            this.styleName = styleName;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getStyleName() {
            return styleName;
        }

        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }

        @Override
        public int compareTo(Status o) {
            // Orders by ascending priority: priorities 2 and 5 give 2 - 5 = -3, so the status with
            // priority 2 sorts before the one with 5.
            return priority - o.priority;
        }

        public String toString() {
            return getStyleName() + "[@" + getPriority() + "]";
        }
    }

    public static enum Party {
        FIRST, THIRD
    }

    public static enum ViewType {
        COMPACT, EXPANDED
    }

    public abstract UserAccount getAccount();

    public abstract Status getStatus();

    public abstract long getTimeStamp();

    public abstract boolean isInactive();

    /**
     * The action listener passed here is the channel through which the built view is told about
     * actions being added to or removed from the conversation.
     */
    public abstract Component buildView(final ClientRootUI rootUI, ViewType viewType, Party party, AccountConversationActionListener actionListener);
}
