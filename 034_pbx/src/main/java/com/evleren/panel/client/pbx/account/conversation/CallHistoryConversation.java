/*
 * Presents a finished call history record as an account conversation that is always inactive. It
 * is timestamped by the record's date and time and has a fixed status. Only the expanded view is
 * built; any other view type gets null. If building the expanded component throws an IOException,
 * the stack trace is printed and null is returned.
 */
package com.evleren.panel.client.pbx.account.conversation;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.conversation.AccountConversation;
import com.evleren.panel.client.account.conversation.AccountConversationActionListener;
import com.evleren.panel.client.pbx.account.conversation.ui.ExpandedCallHistoryComponent;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;

import java.io.IOException;

public class CallHistoryConversation extends AccountConversation {
    private UserAccount account;
    private CallHistoryRecord record;
    
    public CallHistoryConversation(UserAccount account, CallHistoryRecord record) {
        this.account = account;
        this.record = record;
    }

    @Override
    public long getTimeStamp() {
        return record.getDateAndTime();
    }

    @Override
    public boolean isInactive() {
        return true;
    }

    @Override
    public UserAccount getAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        // The value -10 sits below every live-call status in the document, the lowest of which is
        // 0, and the style name is empty.
        return new Status(-10, "");
    }

    @Override
    public Component buildView(ClientRootUI app, ViewType viewType, Party party, AccountConversationActionListener actionListener) {
        if (viewType == ViewType.EXPANDED) {
            try {
                return new ExpandedCallHistoryComponent(app, record);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    
}
