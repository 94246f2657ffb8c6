/*
 * Shows one chat conversation in a vertical split panel: the top half holds a header and the
 * message history, and the bottom half holds a text area for writing. The header shows the other
 * party's status, name and a close button. While attached, the view listens to the chat session,
 * the current user's parameters, that user's chat profile and a roster tracker, and redraws the
 * header, history or typing line when they change. Detach removes those listeners and clears the
 * drawn history. Messages, typing states and close requests go to the server as asynchronous
 * requests. A two-second timer turns a local TYPING state into PAUSED, and the timer, the state
 * and sending share the view's own lock.
 */
package com.evleren.panel.client.chat.account.ui;

import com.vaadin.event.FieldEvents;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ConversationView;
import com.evleren.panel.client.audio.AudioClientModule;
import com.evleren.panel.client.chat.account.ChatSessionAccount;
import com.evleren.panel.client.chat.util.RosterItemTracker;
import com.evleren.panel.client.chat.util.Utilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.chat.model.ChatMessage;
import com.evleren.panel.lib.chat.model.ChatRosterItem;
import com.evleren.panel.lib.chat.model.ChatSession;
import com.evleren.panel.lib.chat.model.UserChatProfile;
import com.evleren.panel.lib.chat.request.ChatSessionChatStateSetRequest;
import com.evleren.panel.lib.chat.request.ChatSessionDismissRequest;
import com.evleren.panel.lib.chat.request.SendChatMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.KeyAction;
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

/**
 * The class implements its listener interfaces itself, so this one instance is registered on the
 * session, the user, the chat profile and the roster tracker. propertyChange and collectionChange
 * tell the sources apart by property or collection name.
 */
@SuppressWarnings("serial")
public class ChatConversationView extends VerticalSplitPanel implements ConversationView, PropertyChangeListener, CollectionChangeListener, RosterItemTracker.RosterItemListener, FieldEvents.BlurListener
{
  private static final long   serialVersionUID                  = 1913831746564394731L;
  /**
   * These are translation keys passed to rootUI.__ below.
   */
  private static final String MESSAGE_PROMPT_LABEL              = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_MessagePromptLabel";
  private static final String TYPING_PAUSE_LABEL                = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_TypingPauseLabel";
  private static final String TYPING_LABEL                      = "com_evleren_panel_client_module_dashboard_ui_UserOverviewWidget_TypingLabel";
  private static final String CLOSE_BUTTON_DESCRIPTION_LABEL    = "com_evleren_panel_client_module_dashboard_ui_ExpandedMeChatSessionView_CloseButtonDescriptionLabel";
  private static final String UNKNOWN_LABEL                     = "com.evleren.panel.client.chat.account.status.unknown";
  private static final String I18N_KEY_UNAVAILABLE_LABEL        = "com.evleren.panel.client.chat.account.status.unavailable";
  private static final String I18N_KEY_DISCONNECTED_LABEL       = "com.evleren.panel.client.chat.account.status.disconnected";
  private static final String I18N_KEY_DISCONNECTED_NOTIFICATION_LABEL = "com.evleren.panel.client.chat.account.status.disconnected.notification.send";


  private final ClientRootUI         rootUI;

  /**
   * The user is read once in the constructor, so attach and detach add and remove listeners on the
   * same object.
   */
  private User                       currentUser;
  
  private final ChatSessionAccount    chatSessionAccount;
  private final ChatSession          chatSession;

  private final Image                destinationUserStatusImage;
  private final Label                destinationUserLabel;
  private final Label                destinationUserChatStateLabel;
  private final Label                destinationUserStatusLabel;
  private final Panel                conversationPanel;
  private final VerticalLayout       conversationLayout;
  private final ShortcutBlockingTextArea       messageTextArea;

  /**
   * This is non-null only while a pause timer is pending. The typing listener, sendChatMessage and
   * the timer task read and replace it while holding the view's lock.
   */
  private TypingPausedTimer          typingPausedTimer;
  /**
   * This is the last chat state this side sent. Comparing against it keeps TYPING from being sent
   * again on every keystroke.
   */
  private ChatSession.ChatState      localChatState             = ChatSession.ChatState.IDLE;
  private UserChatProfile            currentUserChatProfile;
  /**
   * It starts true and attach clears it, so the text area takes focus on the first attach only.
   */
  private boolean                    forceFocus                 = true;
  /**
   * This is the last disconnection text written into the history, kept so the same error is not
   * logged twice in a row.
   */
  private String                     disconnectionErrorMessage;
/**
 * The focus listener and blur keep this up to date.
 */
private boolean hasFocus = false;

  /**
   * The constructor only builds components; all model listeners are added in attach. The first
   * split component is the header plus the conversation panel, and the second is the text area.
   */
  public ChatConversationView(final ClientRootUI rootUI, final ChatSessionAccount chatSessionAccount, final ChatSession chatSession)
  {
    this.rootUI = rootUI;
    this.chatSession = chatSession;
    this.chatSessionAccount = chatSessionAccount;

    setSizeFull();
    addStyleName("chat-conversation-view");
    currentUser = rootUI.getCurrentUser();

    // Build the top area holding the header and the conversation.
    final VerticalLayout topLayout = new VerticalLayout();
    topLayout.setMargin(false);
    topLayout.setSpacing(false);
    topLayout.setSizeFull();
    // Both halves get this listener, so a click anywhere in the view clears the account's
    // attention flag.
    topLayout.addLayoutClickListener(new ChatClickListener());

    setFirstComponent(topLayout);

    // Place the destination account view on top.
    {
      final CssLayout headerLayout = new CssLayout();
      headerLayout.setWidth("100%");
      headerLayout.addStyleName("chat-header");
      topLayout.addComponent(headerLayout);

      // Add the status image.
      destinationUserStatusImage = new Image();
      destinationUserStatusImage.setWidth("16px");
      destinationUserStatusImage.setHeight("16px");
      destinationUserStatusImage.addStyleName("chat-status-image");
      headerLayout.addComponent(destinationUserStatusImage);

      // Add the destination user name label.
      destinationUserLabel = new Label();
      destinationUserLabel.setSizeUndefined();
      destinationUserLabel.addStyleName("chat-account-name");
      headerLayout.addComponent(destinationUserLabel);

      // Add the dismiss chat button.
      final Button dismissButton = new Button("\u00d7");
      dismissButton.setWidth("16px");
      dismissButton.setHeight("16px");
      dismissButton.setStyleName("chat-dismiss-button");
      dismissButton.addStyleName("link");
      dismissButton.setDescription(rootUI.__(CLOSE_BUTTON_DESCRIPTION_LABEL));
      dismissButton.addClickListener(new DismissButtonListener());
      headerLayout.addComponent(dismissButton);

      // Add the destination status label.
      destinationUserStatusLabel = new Label();
      destinationUserStatusLabel.setSizeUndefined();
      destinationUserStatusLabel.addStyleName("chat-account-status");
      headerLayout.addComponent(destinationUserStatusLabel);
    }

    // Add the conversation panel.
    {
      conversationPanel = new Panel();
      conversationPanel.setSizeFull();
      topLayout.addComponent(conversationPanel);
      // An expand ratio of 1 lets the conversation panel take all the height the header leaves
      // over.
      topLayout.setExpandRatio(conversationPanel, 1);

      conversationLayout = new VerticalLayout();
      conversationLayout.addStyleName("chat-contents");
      conversationLayout.setMargin(true);
      conversationPanel.setContent(conversationLayout);
      
      // Add chat state label.
      destinationUserChatStateLabel = new Label();
      destinationUserChatStateLabel.setSizeUndefined();
      destinationUserChatStateLabel.addStyleName("chat-state");
      destinationUserChatStateLabel.setEnabled(false);
      conversationLayout.addComponent(destinationUserChatStateLabel);
    }

    // Place the message text area below the destination account view.
    final VerticalLayout messageTextAreaLayout = new VerticalLayout();
    messageTextAreaLayout.setMargin(false);
    messageTextAreaLayout.setSizeFull();
    messageTextAreaLayout.addLayoutClickListener(new ChatClickListener());
    setSecondComponent(messageTextAreaLayout);

    {
      messageTextArea = new ShortcutBlockingTextArea();
      messageTextArea.addPropagationKey(ShortcutAction.KeyCode.ENTER);
      messageTextArea.setSizeFull();
      messageTextArea.setImmediate(true);
      messageTextArea.setInputPrompt(rootUI.__(MESSAGE_PROMPT_LABEL));
      // EAGER mode reports each edit as it happens, which is what lets TypingListener track typing
      // and pauses.
      messageTextArea.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
      messageTextArea.addTextChangeListener(new TypingListener());
      messageTextArea.addFocusListener(new TextAreaFocusListener());
      messageTextArea.addBlurListener(this);
      messageTextAreaLayout.addComponent(messageTextArea);

      // Enter with an empty modifier array sends the message. The key action set up in
      // addTextAreaKeyActionListener stops the key from going further.
      addTextAreaKeyActionListener(ShortcutAction.KeyCode.ENTER, new int[] {}, new KeyAction.KeyActionListener()
      {
        private static final long serialVersionUID = -7855069566090481557L;

        @Override
        public void keyPressed(final KeyAction.KeyActionEvent keyPressEvent)
        {
          sendChatMessage();
        }
      });
    }
  }

  @Override
  public void attach()
  {
    super.attach();

    // Listeners are added here and removed in detach, so a view that is not attached gets no model
    // events.
    chatSessionAccount.getDestinationRosterItemTracker().addRosterItemListener(this);
    
    chatSession.addPropertyChangeListener("chatState", this);
    
    // Add all the existing chat messages in the same order as their timestamps.
    final List<ChatMessage> sortedChatMessages = new ArrayList<>(chatSession.getChatMessages().values());
    Collections.sort(sortedChatMessages, new ChatMessageComparator());
    for (final ChatMessage chatMessage : sortedChatMessages)
      addChatMessage(chatMessage, true);

    // The history loop runs before this listener is registered, so collectionChange plays no part
    // in drawing the existing history.
    chatSession.addCollectionChangeListener("chatMessage", this);

    if (forceFocus)
    {
      messageTextArea.focus();
      forceFocus = false;
    }

    chatSession.addPropertyChangeListener("destinationDisplayName", this);

    currentUser.addCollectionChangeListener("parameter", this);
    // The chat profile is stored as a user parameter under this key. Its value is cast through
    // Object to UserChatProfile, and setCurrentUserChatProfile then hooks its connection
    // listeners.
    final UserParameter userParameter = currentUser.getParameters().get("key", "com.evleren.panel.chat.user.param.chatprofile");
    if (userParameter != null)
      setCurrentUserChatProfile((UserChatProfile)(Object)userParameter.getValue());
    updateDestinationDisplayName();
    
    // The header and connection state are refreshed once here because no change event is
    // guaranteed to arrive after attach.
    updateDestinationUserHeader();
    updateConnectionState();

    // The split position is a percentage by default in Vaadin's split panel, so about two thirds
    // of the height goes to the header and history.
    setSplitPosition(66f);
  }

  @Override
  public void detach()
  {
    super.detach();

    // Stopping the timer here keeps it from sending a PAUSED state for a view that is no longer
    // shown.
    if (typingPausedTimer != null)
    {
      typingPausedTimer.stop();
      typingPausedTimer = null;
    }

    currentUser.removeCollectionChangeListener("parameter", this);
    // Passing null unhooks the old profile's listeners. The follow-up updateConnectionState does
    // nothing while the profile is null.
    setCurrentUserChatProfile(null);

    this.chatSession.removePropertyChangeListener("destinationDisplayName", this);
    this.chatSession.removeCollectionChangeListener("chatMessage", this);
    
    // Clears the rendered messages because attach redraws the whole history; without this a
    // re-attached view would show every message twice. The chat state label is put back at the end.
    this.conversationLayout.removeAllComponents();
    this.conversationLayout.addComponent(destinationUserChatStateLabel);

    this.chatSession.removePropertyChangeListener("chatState", this);

    chatSessionAccount.getDestinationRosterItemTracker().removeRosterItemListener(this);
  }
  
  public ChatSession getChatSession()
  {
    return chatSession;
  }

  /**
   * This moves the "connected" and "connectionErrorMessage" listeners from the old profile to the
   * new one, then re-evaluates the connection. Either argument may be null.
   */
  private void setCurrentUserChatProfile(final UserChatProfile currentUserChatProfile)
  {
    if (this.currentUserChatProfile != null)
    {
      this.currentUserChatProfile.removePropertyChangeListener("connected", this);
      this.currentUserChatProfile.removePropertyChangeListener("connectionErrorMessage", this);
    }

    this.currentUserChatProfile = currentUserChatProfile;

    if (currentUserChatProfile != null)
    {
      currentUserChatProfile.addPropertyChangeListener("connected", this);
      currentUserChatProfile.addPropertyChangeListener("connectionErrorMessage", this);
    }

    updateConnectionState();
  }

  /**
   * A message is logged only when the profile is disconnected and has a non-empty chat user id. A
   * connected profile clears the remembered error and resets the header. With no profile, the
   * method does nothing.
   */
  private void updateConnectionState()
  {
    if (currentUserChatProfile != null)
    {
      if (!currentUserChatProfile.isConnected())
      {
        final String chatUserId = currentUserChatProfile.getChatUserId();
        if (chatUserId != null && !chatUserId.isEmpty())
        {
          String error = (currentUserChatProfile != null
            && currentUserChatProfile.getConnectionErrorMessage() != null
            && !currentUserChatProfile.getConnectionErrorMessage().isEmpty()
          ) ? currentUserChatProfile.getConnectionErrorMessage() : null;
          
          String errorValue = "";
          if (error != null)
          {
            errorValue = rootUI.__(error);
            // A lookup that returns the missing-translation prefix means the error is not a key,
            // so the raw error text is shown instead.
            if (errorValue.startsWith("i18n No translation value found:"))
            {
              errorValue = error;
            }
          }
          
          // An example: with error text E, the first disconnection logs E. A second event with E
          // is skipped. After a reconnect clears the field, E is logged again.
          if (errorValue != null && !errorValue.isEmpty() && !errorValue.equals(disconnectionErrorMessage))
          {
            disconnectionErrorMessage = errorValue;

            // Log an error message to the chat window.
            addChatMessage(new ChatMessage(chatSession, chatUserId, currentUser.getDisplayedName(), System.currentTimeMillis(), errorValue, true), false);
            updateDestinationUserHeader();
          }
        }
      }
      else
      {
        this.disconnectionErrorMessage = null;
        updateDestinationUserHeader();
      }
    }
  }

  public boolean hasFocus()
  {
    return this.hasFocus;
  }

  // Escapes text so it is shown literally inside an HTML label.
  private static String escapeHtml(final String text)
  {
    if (text == null)
      return null;
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again. For example, a<b & c becomes a&lt;b &amp; c.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * This turns one message into a label placed before the chat state label, then scrolls to the
   * bottom. firstLoad is true for history and for messages sent from this view, and false for live
   * events.
   */
  private void addChatMessage(final ChatMessage chatMessage, final boolean firstLoad)
  {
    if (!chatMessage.isError())
    {
      // A message counts as outgoing when its source id differs from the session's destination id.
      final boolean outgoing = !chatSession.getDestinationId().equals(chatMessage.getSourceId());
      // Incoming messages are always drawn, but outgoing ones only when firstLoad is true. Live
      // collection events for outgoing messages are therefore not drawn; the copy that
      // sendChatMessage adds with firstLoad true takes their place.
      if (!outgoing || firstLoad)
      {
        final String style = (outgoing) ? "chat-message-source" : "chat-message-destination";
        String contents = new StringBuilder()
          .append("<span class=\"").append(style).append("\">")
          .append(escapeHtml(chatMessage.getSourceDisplayName()))
          .append(" (")
          .append(DateFormat.getTimeInstance(DateFormat.MEDIUM, rootUI.getRequest().getLocale()).format(new Date(chatMessage.getTimestamp())))
          .append("): ").append("</span>")
          .append(escapeHtml(chatMessage.getBody()))
          .toString();
        // Newlines are converted after escaping, since escapeHtml leaves them untouched. The
        // inserted <br /> tags are therefore real markup.
        contents = contents.replace("\n", "<br />");

        // HTML mode is needed for the span and the line breaks. The name and body went through
        // escapeHtml, so any markup they contain shows as text.
        final Label chatMessageLabel = new Label(contents, ContentMode.HTML);
        chatMessageLabel.addStyleName("chat-message");
        chatMessageLabel.setWidth("100%");

        rootUI.access(new Runnable()
        {
          @Override
          public void run()
          {
            // Example: with the state label and three messages the count is 4, so the new label
            // goes in at index 3, just ahead of the state label. Math.max keeps the index at 0
            // when the layout is empty.
            conversationLayout.addComponent(chatMessageLabel, Math.max(0, conversationLayout.getComponentCount() - 1));  // Account for the chat state label always sitting at the end.
          }
        });
      }
    }
    else
    {
      // Error entries are drawn only when they arrive live, so errors stored in the history are
      // not replayed on attach.
      if (!firstLoad)
      {
        // The body is first tried as a translation key. It is shown as-is when the lookup reports
        // a missing translation.
        String errorBody = rootUI.__(chatMessage.getBody());
        if (errorBody.startsWith("i18n No translation value found:"))
        {
          errorBody = chatMessage.getBody();
        }
        final Label userLoggedOffErrorLabel = new Label(errorBody);
        userLoggedOffErrorLabel.addStyleName("chat-error");
        rootUI.access(new Runnable()
        {
          @Override
          public void run()
          {
            conversationLayout.addComponent(userLoggedOffErrorLabel, Math.max(0, conversationLayout.getComponentCount() - 1));  // Account for the chat state label always sitting at the end.
          }
        });
      }
    }

    // This runs for every call, including skipped messages, and then only repositions the panel.
    scrollToBottom();
  }

  /**
   * A click anywhere in either half marks the conversation as no longer needing attention.
   */
  private class ChatClickListener implements LayoutEvents.LayoutClickListener
  {
    private static final long serialVersionUID = 1L;

    @Override
    public void layoutClick(LayoutEvents.LayoutClickEvent event)
    {
      chatSessionAccount.setNeedsAttention(false);
    }
    
  }

  private class ChatMessageComparator implements Comparator<ChatMessage>
  {
    @Override
    public int compare(ChatMessage o1, ChatMessage o2)
    {
      // The comparator sorts in ascending timestamp order. Collections.sort is stable, so equal
      // timestamps keep the map's iteration order.
      return Long.valueOf(o1.getTimestamp()).compareTo(Long.valueOf(o2.getTimestamp()));
    }
  }
  
  private void updateDestinationDisplayName()
  {
    rootUI.access(new Runnable()
    {
      @Override
      public void run()
      {
        // The label is refreshed from the session whenever "destinationDisplayName" changes, and
        // once on attach.
        destinationUserLabel.setValue(chatSession.getDestinationDisplayName());
      }
    });
  }

  /**
   * The header has three cases: the local user has no profile or is disconnected, the
   * destination's roster item is unknown, or the roster item's availability decides the icon,
   * status text and tooltip.
   */
  private void updateDestinationUserHeader()
  {
    // The destination is shown as disconnected whenever this side is not connected, whatever the
    // roster says.
    if (currentUserChatProfile == null || !currentUserChatProfile.isConnected())
    {
      // Show the destination user as disconnected while the local user is not connected.
      rootUI.access(new Runnable()
      {
        @Override
        public void run()
        {
          destinationUserStatusLabel.setValue("[" + rootUI.__(I18N_KEY_DISCONNECTED_LABEL) + "]");
          destinationUserStatusImage.setSource(new ThemeResource("images/chat_disconnected.png"));
          destinationUserStatusImage.setDescription(null);
          destinationUserLabel.setEnabled(true);
        }
      });
    }
    else
    {
      // The tracker may not have a roster item yet. In that case the header shows the unknown
      // status.
      final ChatRosterItem chatRosterItem = chatSessionAccount.getDestinationRosterItemTracker().getTrackedRosterItem();
      if (chatRosterItem == null)
      {
        rootUI.access(new Runnable()
        {
          @Override
          public void run()
          {
            destinationUserStatusLabel.setValue("[" + rootUI.__(UNKNOWN_LABEL) + "]");
            destinationUserStatusImage.setSource(new ThemeResource("images/chat_status_unknown.png"));
            destinationUserStatusImage.setDescription(null);
            destinationUserLabel.setEnabled(true);
          }
        });
      }
      else
      {
        // Only AVAILABLE uses the presence type and the item's own status text. Any other
        // availability falls back to the unavailable icon and key.
        final boolean available = (chatRosterItem.getAvailabilityType() == ChatRosterItem.AvailabilityType.AVAILABLE);
        
        String iconType = "unavailable";
        String status = I18N_KEY_UNAVAILABLE_LABEL;
        if (available)
        {
          iconType = chatRosterItem.getPresenceType().toString().toLowerCase();
          status = chatRosterItem.getStatus();
        }

        status = (status != null) ? status : "";
        // The status may be an i18n key or free text. Free text makes the lookup return the
        // missing-translation prefix, so the raw status is shown.
        String statusValue = rootUI.__(status != null ? status : "");
        if (statusValue.startsWith("i18n No translation value found:"))
        {
          statusValue = status;
        }
        
        // Set the status image.
        final String imageName = "images/chat_status_" + iconType + ".png";

        final String fstatus = statusValue;
        rootUI.access(new Runnable()
        {
          @Override
          public void run()
          {
            destinationUserStatusLabel.setValue("[" + fstatus + "]");
            destinationUserLabel.setEnabled(available);
            destinationUserStatusImage.setSource(new ThemeResource(imageName));
          }
        });
        
        // Update the status image tooltip.
        String description = null;
        // A tooltip is built only when there is a non-empty note or a return time other than -1.
        // Otherwise the description is set to null, which clears any earlier tooltip.
        if ((chatRosterItem.getNote() != null && !chatRosterItem.getNote().isEmpty()) || chatRosterItem.getReturnTime() != -1L)
          description = Utilities.generateChatPresenceToolTip(rootUI, iconType, statusValue, chatRosterItem.getNote(), chatRosterItem.getReturnTime(), null);

        final String fdescription = description;
        rootUI.access(new Runnable()
        {
          @Override
          public void run()
          {
            destinationUserStatusImage.setDescription(fdescription);
          }
        });
      }
    }
  }
  
  /**
   * This maps the session's chat state to the line under the messages. TYPING and PAUSED get the
   * account's display name plus a translated text, and every other state empties the line.
   */
  private void updateDestinationUserChatState()
  {
    String chatStateValue = "";
    
    final ChatSession.ChatState chatState = chatSession.getChatState();
    switch (chatState)
    {
    case TYPING:
      chatStateValue = chatSessionAccount.getDisplayName() + " " + rootUI.__(TYPING_LABEL);
      break;
      
    case PAUSED:
      chatStateValue = chatSessionAccount.getDisplayName() + " " + rootUI.__(TYPING_PAUSE_LABEL);
      break;
    
    default:
      break;
    }
    
    final String fchatStateValue = chatStateValue;
    rootUI.access(new Runnable()
    {
      @Override
      public void run()
      {
        destinationUserChatStateLabel.setValue(fchatStateValue);
        // The scroll happens after the label changes because the state label sits at the end of
        // the history.
        scrollToBottom();
      }
    });
  }

  /**
   * The method is synchronized on the view, like the typing listener and the timer task, so the
   * timer and localChatState are not changed by two threads at once.
   */
  private synchronized void sendChatMessage()
  {
    if (currentUserChatProfile != null && currentUserChatProfile.isConnected())
    {
      final String body = messageTextArea.getValue();

      rootUI.access(new Runnable()
      {
        @Override
        public void run()
        {
          // The field is cleared before the empty check, so pressing Enter on blank text just
          // leaves it blank.
          messageTextArea.setValue("");
        }
      });

      if (body.isEmpty())
        return;

      // The chat user id is read again from the user parameter instead of the cached profile. The
      // message is drawn locally only when that id is non-empty.
      String chatUserId = null;
      final UserParameter chatProfileParam = currentUser.getParameters().get("key", "com.evleren.panel.chat.user.param.chatprofile");
      if (chatProfileParam != null)
      {
        final UserChatProfile userChatProfile = (UserChatProfile)(Object)chatProfileParam.getValue();
        if (userChatProfile != null)
          chatUserId = userChatProfile.getChatUserId();
      }

      if (chatUserId != null && !chatUserId.isEmpty())
      {
        // Add the outgoing message.
        addChatMessage(new ChatMessage(chatSession, chatUserId, currentUser.getDisplayedName(), System.currentTimeMillis(), body, false), true);
        rootUI.access(new Runnable()
          {
          @Override
          public void run()
          {
            // After the local copy is drawn, the outgoing sound is played through the audio
            // module.
            rootUI.getModule(AudioClientModule.class).playAudio(new ThemeResource("audio/outgoing_chat.wav"));
          }
        });
      }

      // If the user was typing before they sent the message, stop the typing update timer.
      if (typingPausedTimer != null)
      {
        typingPausedTimer.stop();
        typingPausedTimer = null;
      }

      // The request is sent whether or not the local copy was drawn.
      final SendChatMessageRequest request = new SendChatMessageRequest(currentUser, chatSession.getId(), body);
      rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest()
      {
        @Override
        public boolean notifyOnSuccess()
        {
          return false;
        }

        @Override
        public String getSuccessMessage()
        {
          return null;
        }

        @Override
        public String getRequestId()
        {
          // The send, chat state and dismiss requests all use this same id: the prefix, the core
          // server id and the user's configuration id.
          return "com.evleren.panel.server.core.chat.request-" +
            rootUI.getCurrentCoreServer().getId() + "-" + currentUser.getConfigurationId();
        }

        @Override
        public Request getRequest()
        {
          return request;
        }

        @Override
        public String getErrorMessage()
        {
          return "There was a problem sending your chat message.";
        }
      });

      // Only the local field is reset. The next non-empty text change sees a state other than
      // TYPING and sends TYPING again.
      localChatState = ChatSession.ChatState.IDLE;
    }
    else
    {
      rootUI.access(new Runnable()
      {
        @Override
        public void run()
        {
          // When there is no connected profile, nothing is sent and the text stays in the area;
          // only a notification is shown.
          rootUI.openNotification(rootUI.__(I18N_KEY_DISCONNECTED_NOTIFICATION_LABEL));
        }
      });
    }
  }
  
  /**
   * This is called from the text change listener and from the timer thread, each time while
   * holding the view's lock.
   */
  private void sendChatStateUpdate(final ChatSession.ChatState chatState)
  {
    final ChatSessionChatStateSetRequest request = new ChatSessionChatStateSetRequest(chatSession, currentUser, chatState);
    rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest()
    {
      @Override
      public boolean notifyOnSuccess()
      {
        return false;
      }

      @Override
      public String getSuccessMessage()
      {
        return null;
      }

      @Override
      public String getRequestId()
      {
        return "com.evleren.panel.server.core.chat.request-" +
          rootUI.getCurrentCoreServer().getId() + "-" + currentUser.getConfigurationId();
      }

      @Override
      public Request getRequest()
      {
        return request;
      }

      @Override
      public String getErrorMessage()
      {
        return "There was a problem updating the server with your typing status.";
      }
    });
  }

  /**
   * Each call sets the scroll top to whichever of two very large values differs from the current
   * one. From 0 it goes to 9999999, and a second call goes to 9999998. The value always changes,
   * so the panel scrolls to the bottom every time.
   */
  private void scrollToBottom()
  {
    rootUI.access(new Runnable()
    {
      @Override
      public void run()
      {
        conversationPanel.setScrollTop(conversationPanel.getScrollTop() == 9999999 ? 9999998 : 9999999);  // Force a scroll to the bottom of the panel by toggling between scroll top values.
      }
    });
  }

  /**
   * This attaches a KeyAction for the given key and modifiers to the text area. Stopping
   * propagation and preventing the default keep the key from also acting elsewhere or in the
   * field.
   */
  private void addTextAreaKeyActionListener(final int keycode, final int[] modifierKey, final KeyAction.KeyActionListener listener)
  {
    final KeyAction keyAction = new KeyAction(keycode, modifierKey);
    keyAction.addKeypressListener(listener);
    keyAction.extend(messageTextArea);
    keyAction.setStopPropagation(true);
    keyAction.setPreventDefault(true);
  }

  /**
   * This only asks the server to dismiss the session; the view itself is not removed here.
   */
  private class DismissButtonListener implements Button.ClickListener
  {
    private static final long serialVersionUID = 1L;

    @Override public void buttonClick(final Button.ClickEvent event)
    {
      final ChatSessionDismissRequest request = new ChatSessionDismissRequest(currentUser, chatSession);
      rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest()
      {
        @Override
        public boolean notifyOnSuccess()
        {
          return false;
        }

        @Override
        public String getSuccessMessage()
        {
          return null;
        }

        @Override
        public String getRequestId()
        {
          return "com.evleren.panel.server.core.chat.request-" +
            rootUI.getCurrentCoreServer().getId() + "-" + currentUser.getConfigurationId();
        }

        @Override
        public Request getRequest()
        {
          return request;
        }

        @Override
        public String getErrorMessage()
        {
          return "There was a problem closing your chat session";
        }
      });
    }
  }

  /**
   * Events are told apart by property name. Chat state and display name come from the session;
   * "connected" and "connectionErrorMessage" come from the chat profile.
   */
  @Override
  public void propertyChange(final PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("chatState"))
    {
      updateDestinationUserChatState();
    }
    else if (event.getPropertyName().equals("destinationDisplayName"))
    {
      updateDestinationDisplayName();
    }
    else if (event.getPropertyName().equals("connected") || event.getPropertyName().equals("connectionErrorMessage"))
    {
      updateConnectionState();
    }
  }

  /**
   * Only ADD events for "chatMessage" draw a message, passed with firstLoad false. Other event
   * types for that collection are ignored.
   */
  @Override
  public void collectionChange(final CollectionChangeEvent event)
  {
    if (event.getCollectionName().equals("chatMessage") && event.getType() == CollectionChangeEvent.Type.ADD)
    {
      addChatMessage((ChatMessage)event.getValue(), false);
    }
    else if (event.getCollectionName().equals("parameter"))
    {
      final UserParameter userParameter = (UserParameter)event.getValue();
      // Parameters with other keys are ignored. For the chat profile key, ADD installs the new
      // profile and any other event type clears it.
      if (userParameter.getKey().equals("com.evleren.panel.chat.user.param.chatprofile"))
      {
        final UserChatProfile userChatProfile = (UserChatProfile)(Object)userParameter.getValue();
        if (event.getType() == CollectionChangeEvent.Type.ADD)
        {
          setCurrentUserChatProfile(userChatProfile);
        }
        else
        {
          setCurrentUserChatProfile(null);
        }
      }
    }
  }

  /**
   * Any roster event for the tracked destination redraws the whole header.
   */
  @Override
  public void onRosterItemEvent(final RosterItemTracker.RosterItemEvent event)
  {
    updateDestinationUserHeader();
  }

  @Override
  public void forceFocus()
  {
    rootUI.access(new Runnable()
    {
      @Override
      public void run()
      {
        messageTextArea.focus();
      }
    });
  }

  @Override
  public Object getConversationViewState()
  {
    // The conversation state is the draft text, so a caller can save it and hand it back to
    // setConversationViewState.
    return messageTextArea.getValue();
  }

  @Override
  public void setConversationViewState(final Object state)
  {
    rootUI.access(new Runnable()
    {
      @Override
      public void run()
      {
        // The state is cast to String, so it must be a String or null.
        messageTextArea.setValue((String)state);
      }
    });
  }

  /**
   * Each text change cancels the pending pause timer and starts a new one. An example: typing h at
   * 0 s sends TYPING, typing i at 1 s sends nothing and restarts the timer, and PAUSED is sent at
   * about 3 s.
   */
  private class TypingListener implements FieldEvents.TextChangeListener
  {
    private static final long serialVersionUID = 1L;

    @Override
    public void textChange(final FieldEvents.TextChangeEvent event)
    {
      // The lock is the view itself, shared with sendChatMessage and the timer task.
      synchronized (ChatConversationView.this)
      {
        // If we're already running a typing timer, stop it to reset it.
        if (typingPausedTimer != null)
        {
          typingPausedTimer.stop();
          typingPausedTimer = null;
        }
        
        final String text = event.getText();
        // Emptying the field sends IDLE right away, and no pause timer is started.
        if (text.isEmpty())
        {
          // If the text area is empty, send an idle state.
          localChatState = ChatSession.ChatState.IDLE;
          sendChatStateUpdate(ChatSession.ChatState.IDLE);
        }
        else
        {
          // Send a typing message if the local user changed state.
          if (localChatState != ChatSession.ChatState.TYPING)
          {
            localChatState = ChatSession.ChatState.TYPING;
            sendChatStateUpdate(ChatSession.ChatState.TYPING);
          }
  
          // Mark the user as having paused typing 2 seconds from now.
          typingPausedTimer = new TypingPausedTimer();
          typingPausedTimer.start();
        }
      }
    }
  }

  /**
   * Each instance is a java.util.Timer with its own background thread. It runs a single task two
   * seconds after start, and the task then cancels the timer to end that thread.
   */
  private class TypingPausedTimer extends Timer
  {
    /**
     * Timer.cancel does not stop a task that is already running. The task checks this flag under
     * the view's lock, so a stop that happens while it waits sends no PAUSED state.
     */
    private boolean run = true;

    public void start()
    {
      schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          synchronized (ChatConversationView.this)
          {
            if (run)
            {
              localChatState = ChatSession.ChatState.PAUSED;
              sendChatStateUpdate(ChatSession.ChatState.PAUSED);
              // The field is cleared so later code does not stop a timer that has already fired.
              typingPausedTimer = null;
            }
          }
          // This cancel runs whether or not the state was sent, so the timer's thread ends either
          // way.
          TypingPausedTimer.this.cancel();
        }
      }, 2000L);
    }

    /**
     * Callers stop the timer while holding the view's lock or in detach, and set their own
     * reference to null afterwards.
     */
    public void stop()
    {
      run = false;
      cancel();
    }
  }

  private class TextAreaFocusListener implements FieldEvents.FocusListener
  {
    private static final long serialVersionUID = 1L;

    @Override
    public void focus(FieldEvents.FocusEvent event)
    {
      hasFocus = true;
      // Focusing the text area also clears the account's attention flag.
      chatSessionAccount.setNeedsAttention(false);
    }
  }

  @Override
  public void blur(FieldEvents.BlurEvent event)
  {
    // Only this flag is cleared on blur; the attention flag and the chat state are left as they
    // are.
    hasFocus = false;
  }
}
