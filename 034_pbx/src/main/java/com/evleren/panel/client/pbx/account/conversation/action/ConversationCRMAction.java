/*
 * Supplies the CRM button for a call conversation: a click collects the dashboard's CRM popup
 * widgets, resolves the call segment bound to the conversation's segment, and opens a CRM for it.
 * With one widget the CRM opens directly; with several, a context menu sorted by display name is
 * rebuilt on each click and each item opens its own widget. openAndFocusCRMWidget does the opening
 * for both paths. The button is built once and cached, and the latest menu is kept in crmMenu so
 * the next click can remove it.
 */
package com.evleren.panel.client.pbx.account.conversation.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.conversation.AccountConversationAction;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.MultiDialException;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.dashboard.CRMPopupWidget;
import com.evleren.panel.lib.pbx.model.CallSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.vaadin.contextmenu.ContextMenu;

public class ConversationCRMAction extends AccountConversationAction {
  private Component component;
  private ClientRootUI rootUI;
  private ContextMenu crmMenu;
  private final PBXAccountCallConversation conversation;

  /**
   * Orders widgets by display name with String.compareTo, so a null or empty name sorts as
   * "<unknown>" and case matters: "Beta" comes before "alpha" because 'B' (66) is less than 'a'
   * (97).
   */
  private class CRMPopupComparator implements Comparator<CRMPopupWidget> {
    @Override
    public int compare(CRMPopupWidget o1, CRMPopupWidget o2) {
      String s1 = "<unknown>";
      if (o1.getDisplayName() != null && !o1.getDisplayName().isEmpty()) {
        s1 = o1.getDisplayName();
      }
      String s2 = "<unknown>";
      if (o2.getDisplayName() != null && !o2.getDisplayName().isEmpty()) {
        s2 = o2.getDisplayName();
      }
      return s1.compareTo(s2);
    }
  }

  public ConversationCRMAction(ClientRootUI rootUI, PBXAccountCallConversation conversation) {
    this.conversation = conversation;
    this.rootUI = rootUI;
  }

  @Override
  public Component getComponent() {
    // The button and its listener are created on the first call only; later calls return the same
    // instance.
    if (this.component == null) {
      final Button button = new Button();
      button.setIcon(new ThemeResource("images/crm.png"));
      button.setWidth("20px");
      button.setHeight("20px");
      button.addStyleName("action-button");
      button.addStyleName("link");
      button.setDescription(
          this.rootUI.__("com.evleren.panel.client.pbx.account.conversation.action.ConversationCRMAction.crm.description"));
      button.addClickListener(new Button.ClickListener() {
        private static final long serialVersionUID = 6292392519911038290L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
          DashboardClientModule dm = rootUI.getModule(DashboardClientModule.class);
          final Set<DashboardWidget> crmWidgets = dm.getWidgetsByName(CRMPopupWidget.class.getName());
          // With no CRM widget on the dashboard the click does nothing.
          if (crmWidgets.isEmpty()) {
            return;
          }
          CallSegment boundCallSegment = null;
          // A MultiDialException or a null bound segment both end the click silently, so a CRM is
          // only opened for one resolved segment.
          try {
            boundCallSegment = ClientPbxUtilities.getBoundCallSegment(conversation.getCallSegment());
          } catch (MultiDialException e) {
            return;
          }
          // Copied into a final variable so the menu item listeners created below can capture it.
          final CallSegment popCallSegment = boundCallSegment;
          if (popCallSegment == null) {
            return;
          }
          // With exactly one widget no menu is shown and that widget is opened at once.
          if (crmWidgets.size() == 1) {
            openAndFocusCRMWidget((CRMPopupWidget) crmWidgets.iterator().next(), popCallSegment);

          } else {
            List<CRMPopupWidget> widgets = new ArrayList<CRMPopupWidget>();
            for (DashboardWidget w : crmWidgets) {
              if (w instanceof CRMPopupWidget) {
                widgets.add((CRMPopupWidget) w);
              }
            }
            Collections.sort(widgets, new CRMPopupComparator());
            // The menu from the previous click is removed before a new one is created, so menus
            // don't pile up on the button.
            if (crmMenu != null) {
              crmMenu.remove();
            }
            ContextMenu menu = new ContextMenu();
            crmMenu = menu;
            for (final CRMPopupWidget widget : widgets) {
              // Same fallback label as the comparator, so the menu order matches the labels shown.
              String name = "<unknown>";
              if (widget.getDisplayName() != null && !widget.getDisplayName().isEmpty()) {
                name = widget.getDisplayName();
              }
              ContextMenu.ContextMenuItem item = menu.addItem(name);
              item.addItemClickListener(new ContextMenu.ContextMenuItemClickListener() {
                @Override
                public void contextMenuItemClicked(ContextMenu.ContextMenuItemClickEvent event) {
                  openAndFocusCRMWidget(widget, popCallSegment);
                }
              });
            }
            // A new menu is created and attached on every click, replacing the previous one, then
            // opened at the click's client coordinates.
            menu.setAsContextMenuOf(button);
            menu.open(event.getClientX(), event.getClientY());
          }
        }
      });

      this.component = button;
    }
    return this.component;
  }

  /**
   * Opens the CRM for the segment; when the widget is not set to open in a new window, it also
   * opens the widget's portal dashboard so the user lands where that widget lives.
   */
  private void openAndFocusCRMWidget(CRMPopupWidget widget, CallSegment callSegment) {
    widget.openCRM(callSegment, true);
    if (!widget.isOpenInNewWindow()) {
      DashboardClientModule dm = rootUI.getModule(DashboardClientModule.class);
      dm.openDashboard(widget.getPortalDashboard());
    }
  }

  /**
   * Position among the conversation actions; those shown use 0 (hangup), 10 (record), 30 (hold),
   * 40 (park), 50 (CRM) and 70 (barge).
   */
  @Override
  public int getSortOrder() {
    return 50;
  }

}
