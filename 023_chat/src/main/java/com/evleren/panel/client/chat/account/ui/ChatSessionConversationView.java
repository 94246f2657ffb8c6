/*
 * Shows one chat session between the current user and one other user as a split panel. The top
 * half holds a header with the other user's status and a message list that always ends with a
 * typing-state label; the bottom half holds the text area for writing. attach renders the stored
 * messages sorted by timestamp and subscribes to the user, status, login, parameter and session
 * events. detach removes those subscriptions and resets the list to just the state label. Model
 * events arrive through propertyChange and collectionChange, which run their updates via
 * app.access. Typing sends TYPING, PAUSED after two idle seconds, or IDLE when the text is empty,
 * and Enter sends the message over the request connection.
 */
package com.evleren.panel.client.chat.account.ui;

import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ConversationView;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.request.ChatSessionChatStateSetRequest;
import com.evleren.panel.lib.chat.request.ChatSessionDismissRequest;
import com.evleren.panel.lib.chat.request.SendChatMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserLogin;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextArea;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays the actual conversation and provides a means for editing/sending chat messages.
 *
 */
public class ChatSessionConversationView extends VerticalSplitPanel implements ConversationView, PropertyChangeListener,
        CollectionChangeListener, Action.Handler {

    /**
     * Keys looked up through app.getLanguage().get to obtain the localized text shown in the view.
     */
    private static final String USER_LOGGED_OFF_ERROR_LABEL = "com_evleren_panel_client_chat_account_ui_ExpandedMeChatSessionView_UserLoggedOffErrorLabel";

    private static final String MESSAGE_PROMPT_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_MessagePromptLabel";

    private static final String TYPING_PAUSE_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_TypingPauseLabel";

    private static final String TYPING_LABLE = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_TypingLabel";

    private static final String USER_LOGGED_IN_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_UserLoggedInLabel";

    private static final String USER_LOGGED_OUT_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_UserLoggedOutLabel";

    private static final String RETURNING_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_ReturningLabel";

    private static final String CLOSE_BUTTON_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_ExpandedMeChatSessionView_CloseButtonDescriptionLabel";

    private static final Logger logger = LoggerFactory.getLogger(ChatSessionConversationView.class);

    private static final long serialVersionUID = 1L;

    /**
     * Root UI used for the current user, language, browser locale, request connection, audio,
     * error dialogs and app.access.
     */
    private ClientRootUI app;

    /**
     * Account whose needs-attention flag is cleared when the user clicks in the view or focuses
     * the text area.
     */
    private ChatSessionAccount chatSessionAccount;

    private ChatSession chatSession;

    private Embedded destinationUserStatusImage;

    private Label destinationUserLabel;

    /**
     * Kept as the last child of conversationLayout; addChatMessage removes and re-adds it so that
     * each new message lands above it.
     */
    private Label destinationUserChatStateLabel;

    private Label destinationUserStatusLabel;

    private Panel conversationPanel;

    private VerticalLayout conversationLayout;

    private ShortcutBlockingTextArea messageTextArea;

    /**
     * The session participant who is not the current user, chosen once in the constructor.
     */
    private User destinationUser;

    /**
     * Status object whose four property listeners are currently registered, kept so they can be
     * removed when the user's status object changes or the view detaches.
     */
    private UserStatus currentUserStatus;

    /**
     * Pause timer started by the last text change, or null; it is read and replaced only while
     * holding this view's monitor.
     */
    private TypingPausedTimer typingPausedTimer;

    /**
     * Limits the logged-off warning to once per run of own messages; it is reset when the other
     * user sends a message.
     */
    private boolean showUserLoggedOffError = true;

    /**
     * Builds the component tree only; the content and the model listeners are set up in attach.
     */
    public ChatSessionConversationView(ClientRootUI app, ChatSessionAccount chatSessionAccount, ChatSession chatSession) {
        this.app = app;
        this.chatSession = chatSession;
        this.chatSessionAccount = chatSessionAccount;
        setSizeFull();
        // The other participant is whichever side the current user is not. For example, with
        // source A, destination B and current user B, destinationUser is A.
        if (chatSession.getSourceUser().equals(app.getCurrentUser())) {
            destinationUser = chatSession.getDestinationUser();
        } else {
            destinationUser = chatSession.getSourceUser();
        }
        VerticalLayout topLayout = new VerticalLayout();
        topLayout.setMargin(false);
        topLayout.setSpacing(false);
        topLayout.setSizeFull();
        // Clicks anywhere in the upper area clear the account's attention flag; the text area
        // layout gets the same listener below.
        topLayout.addLayoutClickListener(new ChatClickListener());
        setFirstComponent(topLayout);
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setMargin(true);
        headerLayout.setSpacing(true);
        headerLayout.setWidth("100%");
        headerLayout.addStyleName("chat-header");
        topLayout.addComponent(headerLayout);
        destinationUserStatusImage = new Embedded();
        destinationUserStatusImage.setWidth("16px");
        destinationUserStatusImage.setHeight("16px");
        headerLayout.addComponent(destinationUserStatusImage);
        headerLayout.setComponentAlignment(destinationUserStatusImage, Alignment.MIDDLE_LEFT);
        destinationUserLabel = new Label();
        destinationUserLabel.setSizeUndefined();
        destinationUserLabel.addStyleName("chat-account-name");
        headerLayout.addComponent(destinationUserLabel);
        headerLayout.setComponentAlignment(destinationUserLabel, Alignment.MIDDLE_LEFT);
        destinationUserStatusLabel = new Label();
        destinationUserStatusLabel.setSizeUndefined();
        headerLayout.addComponent(destinationUserStatusLabel);
        headerLayout.setComponentAlignment(destinationUserStatusLabel, Alignment.MIDDLE_RIGHT);
        // Giving the status label all spare width pushes it and the dismiss button to the right
        // edge.
        headerLayout.setExpandRatio(destinationUserStatusLabel, 1);
        Button dismissButton = new Button();
        dismissButton.setWidth("14px");
        dismissButton.setHeight("14px");
        dismissButton.setIcon(new ThemeResource("images/delete.png"));
        dismissButton.addStyleName("link");
        dismissButton.setDescription(app.getLanguage().get(CLOSE_BUTTON_DESCRIPTION_LABEL));
        dismissButton.addClickListener(new DismissButtonListner());
        headerLayout.addComponent(dismissButton);
        headerLayout.setComponentAlignment(dismissButton, Alignment.MIDDLE_RIGHT);
        conversationPanel = new Panel();
        conversationPanel.setSizeFull();
        conversationPanel.setContent(conversationLayout);
        topLayout.addComponent(conversationPanel);
        // The conversation panel takes all the height the header leaves.
        topLayout.setExpandRatio(conversationPanel, 1);
        conversationLayout = new VerticalLayout();
        conversationLayout.addStyleName("chat-contents");
        conversationLayout.setMargin(true);
        conversationPanel.setContent(conversationLayout);
        destinationUserChatStateLabel = new Label();
        destinationUserChatStateLabel.setSizeUndefined();
        destinationUserChatStateLabel.addStyleName("chat-state");
        destinationUserChatStateLabel.setEnabled(false);
        conversationLayout.addComponent(destinationUserChatStateLabel);
        Panel messagePanel = new Panel();
        messagePanel.setSizeFull();
        // The panel supplies the Enter and Escape shortcuts through getActions and handleAction.
        messagePanel.addActionHandler(this);
        setSecondComponent(messagePanel);
        VerticalLayout messageTextAreaLayout = new VerticalLayout();
        messageTextAreaLayout.setMargin(false);
        messageTextAreaLayout.setSizeFull();
        messageTextAreaLayout.addLayoutClickListener(new ChatClickListener());
        messagePanel.setContent(messageTextAreaLayout);
        messageTextArea = new ShortcutBlockingTextArea();
        // Enter is registered as a propagation key on the text area, and the view's Enter shortcut
        // sends the message.
        messageTextArea.addPropagationKey(ShortcutAction.KeyCode.ENTER);
        messageTextArea.setSizeFull();
        messageTextArea.setImmediate(true);
        messageTextArea.setInputPrompt(app.getLanguage().get(MESSAGE_PROMPT_LABEL));
        // EAGER mode delivers a text change event for each edit, which drives the TYPING and
        // PAUSED updates in TypingListener.
        messageTextArea.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        messageTextArea.addTextChangeListener(new TypingListener());
        messageTextArea.addFocusListener(new TextAreaFocusListener());
        messageTextAreaLayout.addComponent(messageTextArea);
        messageTextArea.focus();
        // The reverse flag measures the position from the bottom, so the input area stays 100
        // pixels high and the conversation takes the rest.
        setSplitPosition(100.0f, Sizeable.Unit.PIXELS, true);
    }

    @Override
    public void attach() {
        super.attach();
        updateDestinationUserHeader();
        // Without a displayName parameter, the view listens on the parameter collection so that
        // collectionChange can subscribe once one is added; otherwise it listens to the existing
        // parameter's value.
        if (destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName") == null) {
            destinationUser.addCollectionChangeListener("parameter", this);
        } else {
            UserParameter param = destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName");
            param.addPropertyChangeListener("value", this);
        }
        destinationUser.addPropertyChangeListener("userStatus", this);
        destinationUser.addCollectionChangeListener("userLogin", this);
        // Only the chat-state property of the other participant is watched. For example, if
        // destinationUser is the session's source, that is sourceUserChatState.
        if (chatSession.getSourceUser().equals(destinationUser)) {
            chatSession.addPropertyChangeListener("sourceUserChatState", this);
        } else {
            chatSession.addPropertyChangeListener("destinationUserChatState", this);
        }
        // Messages are copied from the map's values and sorted by timestamp. Each is added with
        // firstLoad true, so history plays no sound and shows no logged-off warning.
        List<ChatMessage> sortedChatMessages = new ArrayList<ChatMessage>(chatSession.getChatMessages().values());
        Collections.sort(sortedChatMessages, new ChatMessageComparator());
        for (ChatMessage chatMessage : sortedChatMessages) {
            addChatMessage(chatMessage, true);
        }
        // The message listener is registered only after the stored history has been rendered.
        chatSession.addCollectionChangeListener("chatMessage", this);
    }

    @Override
    public void detach() {
        super.detach();
        // Stopping the pending timer here keeps it from sending PAUSED after the view is gone.
        if (typingPausedTimer != null) {
            typingPausedTimer.stop();
            typingPausedTimer = null;
        }
        chatSession.removeCollectionChangeListener("chatMessage", this);
        // Clears the rendered messages but keeps the state label, so a later attach rebuilds the
        // list from the session without duplicates.
        conversationLayout.removeAllComponents();
        conversationLayout.addComponent(destinationUserChatStateLabel);
        if (chatSession.getSourceUser().equals(destinationUser)) {
            chatSession.removePropertyChangeListener("sourceUserChatState", this);
        } else {
            chatSession.removePropertyChangeListener("destinationUserChatState", this);
        }
        // Both possible displayName subscriptions are removed, since attach registered only one of
        // them.
        destinationUser.removeCollectionChangeListener("parameter", this);
        if (destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName") != null) {
            UserParameter param = destinationUser.getParameters().get("key", "com.evleren.panel.user.param.displayName");
            param.removePropertyChangeListener("value", this);
        }
        destinationUser.removeCollectionChangeListener("userLogin", this);
        destinationUser.removePropertyChangeListener("userStatus", this);
        // Drops the listeners that updateDestinationUserHeader placed on the last status object.
        if (currentUserStatus != null) {
            currentUserStatus.removePropertyChangeListener("type", this);
            currentUserStatus.removePropertyChangeListener("name", this);
            currentUserStatus.removePropertyChangeListener("note", this);
            currentUserStatus.removePropertyChangeListener("returnTime", this);
        }
    }

    /**
     * Appends one message as an HTML label. firstLoad is true for history from attach and false
     * for live additions, which alone trigger the sound and the logged-off warning.
     */
    private void addChatMessage(ChatMessage chatMessage, boolean firstLoad) {
        // The state label is taken out so the message goes in before it, then re-added as the last
        // child.
        conversationLayout.removeComponent(destinationUserChatStateLabel);
        // Add the message.
        String style;
        // The style marks whether the other user or the current user sent the message.
        if (destinationUser.equals(chatMessage.getUser())) {
            style = "chat-message-destination";
        } else {
            style = "chat-message-source";
        }
        // The sender name and body are escaped before being placed in HTML, and the time uses
        // MEDIUM time style in the browser locale. For example, sender Ann with body a<b at
        // 14:05:09 in a US English locale gives a span "Ann (2:05:09 PM): " followed by a&lt;b.
        String contents =
                "<span class=\"" + style + "\">" + escapeHtml(chatMessage.getUser().getDisplayedName()) + " ("+ DateFormat
                .getTimeInstance(DateFormat.MEDIUM, app.getBrowserLocale()).format(new Date(chatMessage.getTimestamp())) + "): "
                        + "</span>" + escapeHtml(chatMessage.getBody());
        // Newlines become br tags after escaping, so these tags are not themselves escaped.
        contents = contents.replace("\n", "<br />");
        Label chatMessageLabel = new Label(contents, ContentMode.HTML);
        chatMessageLabel.addStyleName("chat-message");
        chatMessageLabel.setWidth("100%");
        conversationLayout.addComponent(chatMessageLabel);
        conversationLayout.addComponent(destinationUserChatStateLabel);
        if (!firstLoad) {
            // The outgoing sound plays only for messages from the current user.
            if (chatMessage.getUser().equals(app.getCurrentUser())) {
                app.playAudio(new ThemeResource("audio/outgoing_chat.wav"));
            }
            // An own message sent while the other user has no logins shows the warning once. For
            // example, three messages sent to an offline user give one warning after the first;
            // after the other user replies, the next such message warns again.
            if (chatMessage.getUser().equals(app.getCurrentUser())
                    && destinationUser.getUserLogins().values().isEmpty() && showUserLoggedOffError) {
                Label userLoggedOffErrorLabel =
                        new Label(destinationUser.getDisplayedName() + " "
                                + app.getLanguage().get(USER_LOGGED_OFF_ERROR_LABEL));
                userLoggedOffErrorLabel.addStyleName("chat-user-logged-off-error");
                conversationLayout.addComponent(userLoggedOffErrorLabel);
                showUserLoggedOffError = false;
            }
            if (!chatMessage.getUser().equals(app.getCurrentUser())) {
                showUserLoggedOffError = true;
            }
        }
        scrollToBottom();
    }

    /**
     * Escapes the HTML special characters of text that is shown inside HTML content.
     */
    private static String escapeHtml(String text) {
        // Null passes through unchanged, so callers get null back rather than an exception.
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the entities added afterwards are not escaped again. For
        // example, "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Updates the header information for the destination user (Name, Status, ect...)
     */
    private void updateDestinationUserHeader() {
        // The image name joins the status type and an optional note suffix. A type printing as
        // away with a note gives images/user_status_away_note.png.
        UserStatus status = destinationUser.getUserStatus();
        // A return time of -1 counts as no return time; a non-empty note or any other return time
        // turns on the note variant and the tooltip.
        boolean showNote = !status.getNote().equals("") || status.getReturnTime() != -1;
        String imageName = "images/user_status_" + status.getType() + (showNote ? "_note" : "") + ".png";
        destinationUserStatusImage.setSource(new ThemeResource(imageName));
        destinationUserLabel.setValue(destinationUser.getDisplayedName());
        destinationUserStatusLabel.setValue("[" + destinationUser.getUserStatus().getName() + "]");
        boolean loggedIn = !destinationUser.getUserLogins().values().isEmpty();
        destinationUserLabel.setEnabled(loggedIn);
        destinationUserLabel.setDescription(app.getLanguage().get(
                loggedIn ? USER_LOGGED_IN_LABEL : USER_LOGGED_OUT_LABEL));
        // The user may now hold a different status object, so the old one is unsubscribed before
        // the current one is subscribed at the end. This leaves exactly one status with listeners.
        if (currentUserStatus != null) { // Clean up old UserStatus def.
            currentUserStatus.removePropertyChangeListener("type", this);
            currentUserStatus.removePropertyChangeListener("name", this);
            currentUserStatus.removePropertyChangeListener("note", this);
            currentUserStatus.removePropertyChangeListener("returnTime", this);
        }
        // The tooltip stays null when there is neither a note nor a return time, which clears any
        // earlier tooltip.
        String description = null;
        if (showNote) {
            description =
                    "<div class=\"user-status-tooltip\"><div class=\"status-header\"><img class=\"status-header-image\" "
                            + "src=\"/client/VAADIN/themes/isymphony/images/user_status_" + status.getType() + ".png\">"
                            + "<div class=\"status-header-text\">" + escapeHtml(status.getName()) + "</div>" + "</div>";
            if (!status.getNote().equals("")) {
                // The note is escaped before its newlines become br tags, for the same reason as
                // in addChatMessage.
                description += "<p>" + escapeHtml(status.getNote()).replace("\n", "<br />") + "</p>";
            }
            if (status.getReturnTime() != -1) {
                // The return time is shown as a MEDIUM date and time in the browser locale, after
                // the localized label.
                description +=
                        app.getLanguage().get(RETURNING_LABEL)
                                + ":&nbsp;<span class=\"return_time\">" + DateFormat
                                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                        app.getBrowserLocale()).format(new Date(status.getReturnTime())) + "</span>";
            }
            description += "</div>";
        }
        destinationUserStatusImage.setDescription(description);
        currentUserStatus = status;
        currentUserStatus.addPropertyChangeListener("type", this);
        currentUserStatus.addPropertyChangeListener("name", this);
        currentUserStatus.addPropertyChangeListener("note", this);
        currentUserStatus.addPropertyChangeListener("returnTime", this);
    }

    /**
     * Shows the other participant's state under the messages. IDLE empties the label, and TYPING
     * or PAUSED show the name plus localized text, then scroll so the label is visible.
     */
    private void updateDestinationUserChatState() {
        ChatSession.ChatState chatState = null;
        if (chatSession.getSourceUser().equals(destinationUser)) {
            chatState = chatSession.getSourceUserChatState();
        } else {
            chatState = chatSession.getDestinationUserChatState();
        }
        switch (chatState) {
            case IDLE: {
                destinationUserChatStateLabel.setValue("");
            }
                break;
            case TYPING: {
                destinationUserChatStateLabel.setValue(destinationUser.getDisplayedName()
                        + " " + app.getLanguage().get(
                                TYPING_LABLE));
                scrollToBottom();
            }
                break;
            case PAUSED: {
                destinationUserChatStateLabel.setValue(destinationUser.getDisplayedName()
                        + " " + app.getLanguage().get(
                                TYPING_PAUSE_LABEL));
                scrollToBottom();
            }
                break;
        }
    }

    /**
     * Synchronized on the view, the same monitor TypingListener and the timer task use, so sending
     * and the typing timer do not interleave.
     */
    private synchronized void sendChatMessage() {
        String body = (String) messageTextArea.getValue();
        // The text area is cleared before the empty check, and an empty body sends nothing.
        messageTextArea.setValue("");
        if (body.isEmpty()) {
            return;
        }
        // Cancels the pending pause timer so PAUSED is not sent after the message has gone.
        if (typingPausedTimer != null) {
            typingPausedTimer.stop();
            typingPausedTimer = null;
        }
        try {
            SendChatMessageRequest request = new SendChatMessageRequest(app.getCurrentUser(), chatSession.getId(), body);
            Reply reply =
                    app.getCommunicationManager().getRequestConnection().send(
                            "com.evleren.panel.server.core.chat.request-" + app.getCurrentCoreServer().getId(), request);
            // An exception carried in the reply is rethrown so it takes the same log-and-dialog
            // path as a failed send.
            if (reply.getException() != null) {
                throw reply.getException();
            }
            // After a reply without an exception, the reply is passed to the application's
            // permission check.
            app.checkPermissibleReply((PermissibleReply) reply);
        } catch (Exception e) {
            logger.error("Failed to send chat message", e);
            app.openErrorDialog("Failed to send chat message ", e);
        }
    }

    /**
     * Called both from the UI thread in TypingListener and from the timer's own thread; failures
     * are logged and shown in an error dialog.
     */
    private void sendChatStateUpdate(ChatSession.ChatState chatState) {
        try {
            ChatSessionChatStateSetRequest request =
                    new ChatSessionChatStateSetRequest(chatSession, app.getCurrentUser(), chatState);
            Reply reply =
                    app.getCommunicationManager().getRequestConnection().send(
                            "com.evleren.panel.server.core.chat.request-" + app.getCurrentCoreServer().getId(), request);
            if (reply.getException() != null) {
                throw reply.getException();
            }
        } catch (Exception e) {
            logger.error("Failed to update chat state", e);
            app.openErrorDialog("Failed to update chat state", e);
        }
    }

    private void scrollToBottom() {
        // Alternates between two large values so that each call sets a scroll position different
        // from the current one, which keeps the panel scrolled to the end.
        conversationPanel.setScrollTop(conversationPanel.getScrollTop() == 9999999 ? 9999998 : 9999999);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Notifications can come from threads other than the UI's, so the update runs through
        // app.access. Any property other than the two chat states rebuilds the whole header,
        // including displayName value changes and status field changes.
        app.access(new Runnable() {
            @Override
            public void run() {
                if (event.getPropertyName().equals("sourceUserChatState")
                        || event.getPropertyName().equals("destinationUserChatState")) {
                    updateDestinationUserChatState();
                } else {
                    updateDestinationUserHeader();
                }
            }
        });
    }

    @Override
    public void collectionChange(final CollectionChangeEvent event) {
        app.access(new Runnable() {
            @Override
            public void run() {
                // When the displayName parameter appears, the view moves from the collection
                // listener to a value listener on that parameter; other parameters are ignored.
                if (event.getCollectionName().equals("parameter")) {
                    UserParameter param = (UserParameter) event.getValue();
                    if (param.getKey().equals("com.evleren.panel.user.param.displayName")) {
                        param.addPropertyChangeListener("value", ChatSessionConversationView.this);
                        destinationUser.removeCollectionChangeListener("parameter", ChatSessionConversationView.this);
                        updateDestinationUserHeader();
                    }
                } else if (event.getValue() instanceof UserLogin) {
                    updateDestinationUserHeader();
                } else if (event.getValue() instanceof ChatMessage && event.getType() == CollectionChangeEvent.Type.ADD) {
                    addChatMessage((ChatMessage) event.getValue(), false);
                }
            }
        });
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        // Enter and Escape shortcuts with empty captions, both handled by handleAction.
        return new ShortcutAction[] {
                new ShortcutAction("", ShortcutAction.KeyCode.ENTER, null),
                new ShortcutAction("", ShortcutAction.KeyCode.ESCAPE, null) };
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        ShortcutAction shortcutAction = (ShortcutAction) action;
        // Enter sends the current text, and Escape moves focus to the application.
        if (shortcutAction.getKeyCode() == ShortcutAction.KeyCode.ENTER) {
            sendChatMessage();
        } else if (shortcutAction.getKeyCode() == ShortcutAction.KeyCode.ESCAPE) {
            app.focus();
        }
    }

    @Override
    public void forceFocus() {
        messageTextArea.focus();
    }

    @Override
    public Object getConversationViewState() {
        // The unsent draft text, which setConversationViewState later restores; the state must be
        // a String.
        return messageTextArea.getValue();
    }

    @Override
    public void setConversationViewState(Object state) {
        messageTextArea.setValue((String) state);
    }

    /**
     * Listener that is notified on click events over the chat window. Used to indicate that the
     * user has taken notice of this chat window.
     *
     */
    private class ChatClickListener implements LayoutEvents.LayoutClickListener {

        private static final long serialVersionUID = 1L;

        @Override
        public void layoutClick(LayoutEvents.LayoutClickEvent event) {
            chatSessionAccount.setNeedsAttention(false);
        }
    }

    /**
     * Class is used to sort {@link ChatMessage}s according to time of delivery.
     */
    private class ChatMessageComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage o1, ChatMessage o2) {
            // Orders messages by ascending timestamp. Equal timestamps compare as 0, and
            // Collections.sort is stable, so such messages keep their copied order.
            return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
        }
    }

    /**
     * Listener for when the user presses the "Delete" button.
     */
    private class DismissButtonListner implements Button.ClickListener {

        private static final long serialVersionUID = 1L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Sends only the dismiss request; this listener does not change the view itself.
            // Errors are logged and shown in a dialog.
            try {
                ChatSessionDismissRequest request = new ChatSessionDismissRequest(app.getCurrentUser(), chatSession);
                Reply reply =
                        app.getCommunicationManager().getRequestConnection().send(
                                "com.evleren.panel.server.core.chat.request-" + app.getCurrentCoreServer().getId(), request);
                if (reply.getException() != null) {
                    throw reply.getException();
                }
            } catch (Exception e) {
                logger.error("Failed to dismiss chat session", e);
                app.openErrorDialog("Failed to dismiss chat session", e);
            }
        }
    }

    private class TextAreaFocusListener implements FieldEvents.FocusListener {

        private static final long serialVersionUID = 1L;

        @Override
        public void focus(FieldEvents.FocusEvent event) {
            // Focusing the text area counts as noticing the chat, like a click.
            chatSessionAccount.setNeedsAttention(false);
        }
    }

    /**
     * Listens for when a user is typing or not.
     */
    private class TypingListener implements FieldEvents.TextChangeListener {

        private static final long serialVersionUID = 1L;

        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            // Holds the view's monitor so replacing the timer cannot interleave with a firing
            // timer task or with sendChatMessage.
            synchronized (ChatSessionConversationView.this) {
                // Each edit cancels the pending pause, so PAUSED is sent only two seconds after
                // the last change.
                if (typingPausedTimer != null) {
                    typingPausedTimer.stop();
                    typingPausedTimer = null;
                }
                String text = event.getText();
                // Empty text sends IDLE and starts no timer.
                if (text.isEmpty()) {
                    sendChatStateUpdate(ChatSession.ChatState.IDLE);
                    return;
                }
                ChatSession.ChatState currentState = null;
                // Reads the current user's own state in the session, so TYPING is sent only when
                // that state is not already TYPING. For example, typing hi sends TYPING for h,
                // nothing for i once the session shows TYPING, then PAUSED two seconds later.
                if (chatSession.getSourceUser().equals(app.getCurrentUser())) {
                    currentState = chatSession.getSourceUserChatState();
                } else {
                    currentState = chatSession.getDestinationUserChatState();
                }
                if (currentState != ChatSession.ChatState.TYPING) {
                    sendChatStateUpdate(ChatSession.ChatState.TYPING);
                }
                typingPausedTimer = new TypingPausedTimer();
                typingPausedTimer.start();
            }
        }
    }

    /**
     * Will indicate that the user is "paused" after two seconds of not typing anymore.
     */
    private class TypingPausedTimer extends Timer {

        /**
         * cancel does not stop a task that is already running, so this flag, checked under the
         * view's monitor, keeps a task that began before stop from sending PAUSED.
         */
        private boolean run = true;

        public void start() {
            // Runs the task once, 2000 ms after start.
            schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ChatSessionConversationView.this) {
                        if (run) {
                            sendChatStateUpdate(ChatSession.ChatState.PAUSED);
                            // The field is cleared only if it still points to this timer, so a
                            // newer timer started by a later edit is kept.
                            if (typingPausedTimer == TypingPausedTimer.this) {
                                typingPausedTimer = null;
                            }
                        }
                    }
                    // Cancelling ends the timer's background thread once its single task has run.
                    TypingPausedTimer.this.cancel();
                }
            }, 2000);
        }

        public void stop() {
            // The flag is set before cancel so that a task already waiting for the monitor sees it
            // and sends nothing.
            run = false;
            cancel();
        }
    }
}
