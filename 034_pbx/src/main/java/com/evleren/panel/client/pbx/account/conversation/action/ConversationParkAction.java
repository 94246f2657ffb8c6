/*
 * Offers a park button whose context menu lists the parking lots the current user may transfer to,
 * and sends a TransferToParkingLotRequest for the conversation's call segment when a lot is
 * picked. The PBX model arrives asynchronously: the constructor registers this object through
 * loadPbxModel, and modelAvailable and modelUnavailable set or clear it under pbxModelLock.
 * buildMenu runs once, from the first getComponent, and waits up to one second on
 * pbxModelAvailable if the model is not there yet. itemToLot links each menu item to its lot for
 * the single click listener, and shutdown removes the registration.
 */
package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversationAction;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.ParkingLot;
import com.evleren.panel.lib.pbx.request.transfer.TransferToParkingLotRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.contextmenu.ContextMenu;

public class ConversationParkAction extends AccountConversationAction implements ModelClient.ModelListener {
  private static final Logger logger = LoggerFactory.getLogger(ConversationParkAction.class);
  private Component component;
  /**
   * The lock and condition let buildMenu sleep until modelAvailable signals, instead of giving up
   * at once when the model hasn't arrived.
   */
  private final Lock pbxModelLock = new ReentrantLock();
  private final Condition pbxModelAvailable = pbxModelLock.newCondition();
  /**
   * Volatile so buildMenu can read it without the lock on the fast path.
   */
  private volatile PBXModel pbxModel;
  private final ClientRootUI rootUI;
  private final PBXAccountCallConversation conversation;
  /**
   * Filled only by buildMenu; if it stays empty (no model or no permitted lots), button clicks do
   * nothing.
   */
  private final Map<ContextMenu.ContextMenuItem, ParkingLot> itemToLot = new HashMap<ContextMenu.ContextMenuItem, ParkingLot>();
  private ContextMenu menu;

  public ConversationParkAction(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
    this.conversation = conversation;
    this.rootUI = rootUI;
    final PbxModelClientModule pm = rootUI.getModule(PbxModelClientModule.class);
    // Registers this object as the model listener; the model may be delivered later, through
    // modelAvailable.
    pm.loadPbxModel(this);
  }

  @Override
  public Component getComponent() {
    if (this.component == null) {
      // The menu is built once, with the lots known at this moment; later model updates don't
      // change its items.
      buildMenu();
      final Button button = new Button();
      button.setIcon(new ThemeResource("images/park.png"));
      button.addStyleName("action-button");
      button.addStyleName("link");
      button.setWidth("20px");
      button.setHeight("20px");
      button.setDescription(
          this.rootUI.__("com_evleren_panel_client_pbx_account_conversation_action_ConversationParkAction_ParkDescriptionLabel"));
      button.setId(UUID.randomUUID().toString());
      button.addClickListener(new Button.ClickListener() {
        private static final long serialVersionUID = 6292392519911038290L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
          // Guards against an empty menu, whether the model was missing or no lot is permitted.
          if (itemToLot.isEmpty()) {
            return;
          }
          menu.open(event.getClientX(), event.getClientY());
        }
      });
      menu.setAsContextMenuOf(button);

      // The button is returned wrapped in a 20x20 CssLayout rather than on its own.
      final CssLayout cl = new CssLayout();
      cl.addComponent(button);
      cl.setHeight("20px");
      cl.setWidth("20px");
      this.component = cl;
    }
    return this.component;
  }

  @Override
  public int getSortOrder() {
    return 40;
  }

  private void buildMenu() {
    menu = new ContextMenu();
    PBXModel pbxModel = this.pbxModel;
    // Fast path: if the model is already set, no lock is taken.
    if (pbxModel == null) {
      pbxModelLock.lock();
      try {
        // Re-read under the lock: modelAvailable takes the same lock before signalling, so a model
        // delivered between the first read and lock() is seen here instead of the wait missing its
        // signal.
        pbxModel = this.pbxModel;
        if (pbxModel == null) {
          // One timed wait: it returns on a signal, after one second or spuriously, and the
          // re-read below decides in every case.
          pbxModelAvailable.await(1, TimeUnit.SECONDS);
          pbxModel = this.pbxModel;
        }
        if (pbxModel == null) {
          logger.error("Couldn't load PBX model within 1 second, park action not available.");
          // Returning here leaves the menu and itemToLot empty, so the button stays inert.
          return;
        }
      } catch (InterruptedException e) {
        logger.error("Couldn't load PBX model within 1 second, park action not available.");
        return;
      } finally {
        pbxModelLock.unlock();
      }
    }

    // Only lots that the permissions module allows under "parkingLotTransferTo" become menu items,
    // each labelled with the lot's display name.
    for (ParkingLot plot : pbxModel.getParkingLots().values()) {
      PermissionsClientModule pm = rootUI.getModule(PermissionsClientModule.class);
      if (pm.can("parkingLotTransferTo", plot)) {
        itemToLot.put(menu.addItem(plot.getDisplayName()), plot);
      }
    }

    // One listener serves all items and maps the clicked item back to its lot through itemToLot.
    menu.addItemClickListener(new ContextMenu.ContextMenuItemClickListener() {
      @Override
      public void contextMenuItemClicked(ContextMenu.ContextMenuItemClickEvent event) {
        ParkingLot parkingLot = itemToLot.get(event.getSource());
        CallSegment callSegment = conversation.getCallSegment();
        final TransferToParkingLotRequest request = new TransferToParkingLotRequest(rootUI.getCurrentUser(), callSegment, parkingLot);
        final CoreServerRequestClientModule csr = rootUI.getModule(CoreServerRequestClientModule.class);
        csr.asyncRequest(new UIRequest() {

          @Override
          public boolean notifyOnSuccess() {
            return false;
          }

          @Override
          public String getSuccessMessage() {
            return null;
          }

          @Override
          public String getRequestId() {
            return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
          }

          @Override
          public Request getRequest() {
            return request;
          }

          @Override
          public String getErrorMessage() {
            return "There was a problem parking the call.";
          }
        });
      }
    });
  }

  /**
   * Counterpart to loadPbxModel in the constructor; until it is called this object stays
   * registered for model callbacks.
   */
  public void shutdown() {
    final PbxModelClientModule pm = rootUI.getModule(PbxModelClientModule.class);
    pm.unloadPbxModel(this);
  }

  /**
   * Stores the model and wakes a buildMenu call waiting in await.
   */
  @Override
  public void modelAvailable(String schemeKey, Model model) {
    pbxModelLock.lock();
    try {
      pbxModel = (PBXModel) model;
      pbxModelAvailable.signal();
    } finally {
      pbxModelLock.unlock();
    }
  }

  /**
   * Wakes any waiting buildMenu and clears the model. Both steps happen under the lock, so the
   * waiter resumes only after pbxModel is null, then logs and returns.
   */
  @Override
  public void modelUnavailable(String schemeKey, Model model) {
    pbxModelLock.lock();
    try {
      pbxModelAvailable.signal();
      pbxModel = null;
    } finally {
      pbxModelLock.unlock();
    }
  }

}
