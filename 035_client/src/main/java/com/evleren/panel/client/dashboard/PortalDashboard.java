/*
 * Shows a dashboard as a binary tree of areas: split areas put two child areas into a horizontal
 * or vertical split panel, and leaf areas hold at most one widget in a stack portal layout. Users
 * edit the tree through each leaf's overlay buttons: splitting a leaf, deleting a leaf so its
 * sibling takes the parent split's place, and dragging widgets between leaves, where a drop onto
 * an occupied leaf splits that leaf vertically. After a change, save() persists through the
 * manager only while the manager's shouldSave flag is set, so multi-step edits clear the flag and
 * restore it to avoid intermediate saves. The lock state lives on the dashboard and each leaf
 * reads it to show or hide its overlay. buildArea rebuilds the tree recursively from a saved
 * configuration, and buildConfiguration on each area writes it back out.
 */
package com.evleren.panel.client.dashboard;

import com.vaadin.event.Action;
import com.vaadin.event.LayoutEvents.LayoutClickEvent;
import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.AbstractSplitPanel.SplitPositionChangeEvent;
import com.vaadin.ui.AbstractSplitPanel.SplitPositionChangeListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HasComponents.ComponentDetachEvent;
import com.vaadin.ui.HasComponents.ComponentDetachListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.impl.DashboardClientModuleImpl;
import com.evleren.panel.lib.core.model.DashboardConfiguration.DashboardAreaConfiguration;
import com.evleren.panel.lib.core.model.DashboardConfiguration.DashboardWidgetConfiguration;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addon.portallayout.portal.StackPortalLayout;
import org.vaadin.addon.portallayout.portlet.Portlet;

/**
 * Holds exactly one root area inside rootLayout at a time; setRoot swaps it and closes the old
 * one.
 */
public class PortalDashboard extends Panel {

    private static final long serialVersionUID = -4115994803718985613L;

    private static final Logger logger = LoggerFactory.getLogger(PortalDashboard.class);

    private final VerticalLayout rootLayout = new VerticalLayout();

    /**
     * Null until setRoot or initRoot runs; save() and the delete button handler dereference it, so
     * a root must be set before either is used.
     */
    private Area root;

    /**
     * Supplies the lock state, the shouldSave flag, persistence and the widget selector used by
     * every area.
     */
    private final DashboardClientModuleImpl manager;

    /**
     * Read by every leaf in ensureOverlayVisibility to decide whether its buttons are shown.
     */
    private boolean locked;

    public PortalDashboard(final DashboardClientModuleImpl manager) {

        this.manager = manager;

        setSizeFull();
        addStyleName("dashboard");
        addStyleName("light");

        // Runs before any root exists, so only the style names change; setLocked's null check
        // skips updateLocked here.
        setLocked(manager.isLocked());

        rootLayout.setSizeFull();
        rootLayout.setMargin(true);
        setContent(rootLayout);

        // Handle keyboard shortcuts
        addActionHandler(new Action.Handler() {

            private static final long serialVersionUID = 306607358578952952L;

            // Kept as a field so handleAction can match it by identity with the instance that
            // getActions returns.
            private final Action action = new ShortcutAction("Escape",
                    ShortcutAction.KeyCode.ESCAPE, null);

            @Override
            public void handleAction(Action action, Object sender, Object target) {
                // Escape moves focus back to the panel itself.
                if (action == this.action) {
                    PortalDashboard.this.focus();
                }
            }

            @Override
            public Action[] getActions(Object target, Object sender) {
                return new Action[] { action };
            }
        });

    }

    public Area getRoot() {
        return root;
    }

    /**
     * Cascades down the tree; leaves close their widgets unless the widget is moving or the area
     * is suspended.
     */
    public void close() {
        if (root != null) root.close();
    }

    public DashboardClientModuleImpl getDashboardManager() {
        return manager;
    }

    /**
     * Makes the given area the top of the tree, removing and closing the previous root.
     */
    public void setRoot(final Area root) {

        // When a leaf that lived inside the old root becomes root (the sibling of a deleted leaf,
        // for example), marking its widget moving keeps the old root's close() below from closing
        // that widget.
        if (root instanceof LeafArea && ((LeafArea) root).widget != null)
            ((LeafArea) root).widget.setMoving(true);

        if (this.root != null) {
            rootLayout.removeComponent(this.root);
            this.root.close();
        }

        logger.debug("Setting root to {}", root);

        // The expand ratio of 1 lets the root take all vertical space left inside the margins.
        rootLayout.addComponent(this.root = root);
        rootLayout.setExpandRatio(root, 1.0f);
        // A null parent marks this area as the top: a leaf then hides its delete button, and its
        // split buttons build a new root instead of calling splitChild.
        root.setParent(null);

        // Leaves recompute their overlay now that their place in the tree, and maybe the lock
        // state, has changed.
        root.updateLocked();

        if (root instanceof LeafArea && ((LeafArea) root).widget != null)
            ((LeafArea) root).widget.setMoving(false);
    }

    /**
     * Persists only when the manager's flag is set, then logs the tree; callers that batch several
     * steps clear the flag first.
     */
    private void save() {

        if (manager.isShouldSave()) {
            manager.save();
            root.logTree("");
        }
    }

    /**
     * Swaps the locked/unlocked style names and pushes the new state down to every leaf under the
     * current root.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;

        if (locked) {
            addStyleName("locked");
            removeStyleName("unlocked");
        }
        else {
            addStyleName("unlocked");
            removeStyleName("locked");
        }

        if (root != null)
            root.updateLocked();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Common contract for both node kinds, so a split area's child or the dashboard root can be
     * either a split or a leaf.
     */
    public interface Area extends Component {

        DashboardAreaConfiguration buildConfiguration();

        void logTree(String prefix);

        void updateLocked();

        /**
         * Called whenever an area is placed under a new split, or with null when it becomes the
         * dashboard root.
         */
        void setParent(SplitArea parent);

        void close();

        /**
         * While true, close() on this area keeps its content open; used while a subtree is being
         * moved to another place in the tree.
         */
        void setSuspendClose(boolean suspendClose);

    }

    /**
     * Starts an empty dashboard with a single leaf that has no widget.
     */
    public void initRoot() {
        setRoot(new LeafArea(null));
    }

    /**
     * Inner node with exactly two child slots shown in one split panel; parent is null when it is
     * the dashboard root.
     */
    public class SplitArea extends CustomComponent implements Area {

        private static final long serialVersionUID = 6781467497002929418L;

        /**
         * Fixed at construction; HORIZONTAL places the children side by side and anything else
         * stacks them.
         */
        private final DashboardAreaConfiguration.Orientation orientation;
        private final AbstractSplitPanel splitPanel;

        private SplitArea parent;
        private Area firstChild;
        private Area secondChild;

        /**
         * Also stops setFirstChild and setSecondChild from closing the child they replace.
         */
        private boolean suspendClose = false;

        public SplitArea(final SplitArea parent,
                final DashboardAreaConfiguration.Orientation orientation) {

            this.parent = parent;

            this.orientation = orientation;

            // A horizontal split has a vertical separator bar, hence the "ver" style name, and the
            // reverse for vertical.
            if(orientation == DashboardAreaConfiguration.Orientation.HORIZONTAL) {
                splitPanel = new HorizontalSplitPanel();
                splitPanel.addStyleName("dashboard-area-separator-ver");
            }
            else {
                splitPanel = new VerticalSplitPanel();
                splitPanel.addStyleName("dashboard-area-separator-hor");
            }

            logger.debug("Creating new SplitArea: " + toString());

            // Immediate mode sends separator drags to the server at once so the listener below can
            // save them.
            splitPanel.setImmediate(true);
            splitPanel.addStyleName("dashboard-area-separator");

            // Dragging the separator always saves, even if a batch operation had cleared
            // shouldSave, and the previous flag is restored afterwards.
            splitPanel.addSplitPositionChangeListener(new SplitPositionChangeListener() {

                @Override
                public void onSplitPositionChanged(
                        SplitPositionChangeEvent event) {
                    boolean shouldSave = manager.isShouldSave();
                    manager.setShouldSave(true);
                    save();
                    manager.setShouldSave(shouldSave);
                }
            });

            setCompositionRoot(splitPanel);
            setSizeFull();
        }

        @Override
        public void setParent(SplitArea parent) {
            this.parent = parent;
        }

        public Area getFirstChild() {
            return firstChild;
        }

        /**
         * Closes the replaced child first (unless suspended), then links the new child back to
         * this split and shows it in the first slot.
         */
        public void setFirstChild(Area firstChild) {
            logger.debug("{}: Setting first child to {}", this, firstChild);

            if (this.firstChild != null && !suspendClose)
                this.firstChild.close();

            this.firstChild = firstChild;
            firstChild.setParent(this);
            splitPanel.setFirstComponent(firstChild);
        }

        public Area getSecondChild() {
            return secondChild;
        }

        /**
         * Same steps as setFirstChild, for the second slot.
         */
        public void setSecondChild(Area secondChild) {
            logger.debug("{}: Setting second child to {}", this, secondChild);

            if (this.secondChild != null && !suspendClose)
                this.secondChild.close();

            this.secondChild = secondChild;
            secondChild.setParent(this);
            splitPanel.setSecondComponent(secondChild);
        }

        /**
         * Replaces one leaf child with a new split holding two fresh leaves built with the given
         * widgets; a null widget gives an empty leaf. The old leaf is closed by
         * setFirstChild/setSecondChild, so callers mark the widgets moving beforehand to keep them
         * open.
         */
        private void splitChild(final LeafArea child,
                final DashboardAreaConfiguration.Orientation orientation, final DashboardWidget firstWidget,
                final DashboardWidget secondWidget) {

            if (child != firstChild && child != secondChild) {
                logger.warn("{}: Attempted to split a child that does not belong to this SplitArea: {}", this, child);
                return;
            }

            // Saving is suppressed across the several child swaps below and the caller's value is
            // restored at the end.
            boolean shouldSave = manager.isShouldSave();
            manager.setShouldSave(false);

            logger.debug("{}: Splitting child: {}", this, child);
            logger.debug("\tFirst widget: {}", firstWidget);
            logger.debug("\tSecond widget: {}", secondWidget);

            final SplitArea newChild = new SplitArea(this, orientation);

            if (child == firstChild)
                setFirstChild(newChild);
            else if (child == secondChild)
                setSecondChild(newChild);

            // Both new leaves get newChild as parent, so their split and delete buttons act on the
            // new split.
            final LeafArea newFirstChild = new LeafArea(newChild, firstWidget);
            final LeafArea newSecondChild = new LeafArea(newChild, secondWidget);

            newChild.setFirstChild(newFirstChild);
            newChild.setSecondChild(newSecondChild);

            manager.setShouldSave(shouldSave);
        }

        /**
         * Deletes a leaf by lifting its sibling into this split's place, so this split disappears.
         * Example: the first child is deleted, so the second child is suspended,
         * parent.setFirstChild or setSecondChild replaces this split with it and closes this
         * split, which closes the deleted leaf while the suspended sibling keeps its content open.
         */
        private void removeChild(final LeafArea child) {
            logger.debug("{}: Removing child: {}", this, child);

            Area currentFirstChild = firstChild;
            Area currentSecondChild = secondChild;

            // With a parent, the grandparent swaps this split for the surviving child through
            // removeChild(SplitArea, Area).
            if (parent != null) {

                if (firstChild == child) {
                    if (currentSecondChild != null)
                        currentSecondChild.setSuspendClose(true);

                    parent.removeChild(this, secondChild);

                    if (currentSecondChild != null)
                        currentSecondChild.setSuspendClose(false);
                }
                else if (secondChild == child) {
                    if (currentFirstChild != null)
                        currentFirstChild.setSuspendClose(true);

                    parent.removeChild(this, firstChild);

                    if (currentFirstChild != null)
                        currentFirstChild.setSuspendClose(false);
                }
                else {
                    logger.warn("\tI don't have that child. :(");
                }
            }
            else {
                // Without a parent this split is the dashboard root, so the survivor becomes the
                // new root and setRoot closes this split.
                logger.warn("\tParent is null. :(");

                if (firstChild == child) {
                    if (currentSecondChild != null)
                        currentSecondChild.setSuspendClose(true);

                    setRoot(secondChild);

                    if (currentSecondChild != null)
                        currentSecondChild.setSuspendClose(false);
                }
                else if (secondChild == child) {
                    if (currentFirstChild != null)
                        currentFirstChild.setSuspendClose(true);

                    setRoot(firstChild);

                    if (currentFirstChild != null)
                        currentFirstChild.setSuspendClose(false);
                }
                else {
                    logger.warn("\tI don't have that child. :-(");
                }
            }
        }

        /**
         * Puts remainingChild into whichever slot held the given split; the setter also repoints
         * remainingChild's parent to this split.
         */
        private void removeChild(final SplitArea child, final Area remainingChild) {

            if (child != firstChild && child != secondChild) {
                logger.warn("{}: Tried to remove a child that does not belong to me: {}", this, child);
                logger.warn("\tFirst child: {}", firstChild);
                logger.warn("\tSecond child: {}", secondChild);
                return;
            }

            if (child == firstChild)
                setFirstChild(remainingChild);

            if (child == secondChild)
                setSecondChild(remainingChild);
        }

        /**
         * Debug dump with two spaces of indentation per level; it expects both children to be set.
         */
        @Override
        public void logTree(String prefix) {
            logger.debug("{}{}", prefix, this);
            firstChild.logTree(prefix + "  ");
            secondChild.logTree(prefix + "  ");
        }

        @Override
        public void updateLocked() {
            if (firstChild != null)
                firstChild.updateLocked();

            if (secondChild != null)
                secondChild.updateLocked();
        }

        /**
         * Records orientation and the separator position, then nests both children's
         * configurations, giving the recursive form buildArea reads.
         */
        @Override
        public DashboardAreaConfiguration buildConfiguration() {
            DashboardAreaConfiguration result = new DashboardAreaConfiguration();

            result.setType(DashboardAreaConfiguration.Type.BRANCH);
            result.setOrientation(orientation);
            result.setSplitLocation(splitPanel.getSplitPosition());

            if (firstChild == null || secondChild == null) {
                logger.warn("{}: A child is null:");
                logger.warn("\tFirst Child: {}", firstChild);
                logger.warn("\tSecond Child: {}", secondChild);
            }
            result.setFirstArea(firstChild.buildConfiguration());
            result.setSecondArea(secondChild.buildConfiguration());

            return result;
        }

        /**
         * Debug label: hc is the hash code, cid the connector id or -1 when not attached, and p
         * the parent's hash code or null.
         */
        @Override
        public String toString() {
            return "SplitArea [o=" + orientation + ",hc=" + hashCode() + ",cid=" + (isAttached() ? getConnectorId() : -1) +
                    ",p=" + (parent == null ? "null" : parent.hashCode()) + "]";
        }

        /**
         * A suspended split leaves both children open; otherwise the close cascades down to the
         * leaves.
         */
        @Override
        public void close() {
            if (firstChild != null && !suspendClose)
                firstChild.close();
            if (secondChild != null && !suspendClose)
                secondChild.close();
        }

        @Override
        public void setSuspendClose(boolean suspendClose) {
            this.suspendClose = suspendClose;
        }
    }

    /**
     * Leaf node: a portal layout for at most one widget, with the split and delete buttons laid
     * over its top right corner.
     */
    public class LeafArea extends OverlayWrapper implements Area {

        private static final long serialVersionUID = -3249545718260297445L;

        private SplitArea parent;
        private final StackPortalLayout portalLayout;

        private DashboardWidget widget;

        /**
         * Kept as fields because ensureOverlayVisibility adds and removes the delete button as the
         * leaf's parent changes.
         */
        private final HorizontalLayout buttonLayout;
        private final Button deleteSectionButton;

        private boolean suspendClose = false;

        public LeafArea(final SplitArea parent) {
            this(parent, null);
        }

        public LeafArea(final SplitArea parent, final DashboardWidget widget) {
            this.parent = parent;

            setSizeFull();

            portalLayout = new LeafPortalLayout();

            portalLayout.setSizeFull();
            setContent(portalLayout);

            buttonLayout = new HorizontalLayout();
            buttonLayout.setSizeUndefined();
            buttonLayout.addStyleName("dashboard-area-buttons");

            final Button splitHorizontalButton = new Button();
            splitHorizontalButton.setIcon(new ThemeResource("images/split-hor.png"));
            splitHorizontalButton.addStyleName("link");
            splitHorizontalButton.setWidth("20px");
            splitHorizontalButton.setHeight("20px");
            splitHorizontalButton.addStyleName("action-button");
            // With a parent, the leaf is split in place: its widget goes to the first new leaf and
            // the second is empty. The moving flag keeps the widget open while the old leaf is
            // closed.
            splitHorizontalButton.addClickListener(new ClickListener() {

                private static final long serialVersionUID = 5573329770169053446L;

                @Override
                public void buttonClick(ClickEvent event) {
                    logger.debug("{}: Split horizontal button clicked.", LeafArea.this);

                    if (LeafArea.this.parent != null) {
                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(true);

                        LeafArea.this.parent.splitChild(LeafArea.this,
                                DashboardAreaConfiguration.Orientation.HORIZONTAL, LeafArea.this.widget, null);

                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(false);
                    }
                    else {
                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(true);

                        // A root leaf becomes the first child of a new root split next to a new
                        // empty leaf; setRoot then closes the old root, which is this same leaf,
                        // so the moving flag again keeps the widget open.
                        final SplitArea newRoot = new SplitArea(null, DashboardAreaConfiguration.Orientation.HORIZONTAL);

                        newRoot.setFirstChild(LeafArea.this);
                        newRoot.setSecondChild(new LeafArea(newRoot));

                        setRoot(newRoot);

                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(false);
                    }

                    // Saves once the tree has its final shape, in both branches.
                    save();
                }
            });
            buttonLayout.addComponent(splitHorizontalButton);

            Button splitVerticalButton = new Button();
            splitVerticalButton.setIcon(new ThemeResource("images/split-ver.png"));
            splitVerticalButton.addStyleName("link");
            splitVerticalButton.setWidth("20px");
            splitVerticalButton.setHeight("20px");
            splitVerticalButton.addStyleName("action-button");
            // Same flow as the horizontal button, with VERTICAL orientation.
            splitVerticalButton.addClickListener(new ClickListener() {

                private static final long serialVersionUID = -7300277094106663277L;

                @Override
                public void buttonClick(ClickEvent event) {
                    logger.debug("{}: Split vertical button clicked.", LeafArea.this);

                    if (LeafArea.this.parent != null) {
                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(true);

                        LeafArea.this.parent.splitChild(LeafArea.this,
                                DashboardAreaConfiguration.Orientation.VERTICAL, LeafArea.this.widget, null);

                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(false);
                    }
                    else {
                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(true);

                        final SplitArea newRoot = new SplitArea(null, DashboardAreaConfiguration.Orientation.VERTICAL);

                        newRoot.setFirstChild(LeafArea.this);
                        newRoot.setSecondChild(new LeafArea(newRoot));

                        setRoot(newRoot);

                        if (LeafArea.this.widget != null)
                            LeafArea.this.widget.setMoving(false);
                    }

                    save();
                }
            });
            buttonLayout.addComponent(splitVerticalButton);

            deleteSectionButton = new Button();
            deleteSectionButton.setIcon(new ThemeResource("images/cross.png"));
            deleteSectionButton.addStyleName("link");
            deleteSectionButton.setWidth("20px");
            deleteSectionButton.setHeight("20px");
            deleteSectionButton.addStyleName("action-button");
            // The delete button is only in the overlay while the leaf has a parent, so parent is
            // non-null here; the tree is logged before (B) and after (A) the removal.
            deleteSectionButton.addClickListener(new ClickListener() {

                private static final long serialVersionUID = 5573329770169053446L;

                @Override
                public void buttonClick(ClickEvent event) {
                    logger.debug("{}: Delete section button clicked.", LeafArea.this);
                    root.logTree("B\t");
                    LeafArea.this.parent.removeChild(LeafArea.this);
                    root.logTree("A\t");
                }
            });
            buttonLayout.addComponent(deleteSectionButton);
            // Built before the widget is set at the end of the constructor, so this text always
            // shows the widget as null.
            deleteSectionButton.setDescription("Delete " + toString());

            setOverlay(buttonLayout);
            setAlign(Alignment.TOP_RIGHT);
            setOverlayAlign(Alignment.TOP_RIGHT);

            logger.debug("Creating new LeafArea: " + toString());

            // The widget is set last so that the button layout exists when absorbWidget runs
            // updateLocked.
            if (widget != null)
                doSetWidget(widget);
        }

        @Override
        public void setParent(SplitArea parent) {
            this.parent = parent;
        }

        /**
         * Public entry that also persists; doSetWidget alone does not save, for callers in the
         * middle of a batch.
         */
        public void setWidget(final DashboardWidget widget) {
            doSetWidget(widget);
            save();
        }

        public DashboardWidget getWidget() {
            return widget;
        }

        /**
         * Clears the layout, wraps the widget in a non-collapsible portlet with its optional
         * header, then stores it through absorbWidget; null just empties the leaf.
         */
        private void doSetWidget(final DashboardWidget widget) {
            logger.debug("{}: Setting widget: {}", this, widget);

            portalLayout.removeAllComponents();

            if (widget != null) {
                widget.setPortalDashboard(PortalDashboard.this);

                Portlet p = portalLayout.portletFor(widget);
                p.setCollapsible(false);

                if (widget.getHeaderComponent() != null) {
                    p.setHeaderComponent(widget.getHeaderComponent());
                }
            }

            absorbWidget(widget);
        }

        /**
         * Closes the previous widget only if it is open, not moving and this leaf is not
         * suspended; the widget is not shut down here, unlike in close().
         */
        private void absorbWidget(final DashboardWidget widget) {
            if (this.widget != null && this.widget.isOpen() && !this.widget.moving && !suspendClose) {
                this.widget.close();
            }

            this.widget = widget;

            updateLocked();
        }

        @Override
        public void updateLocked() {
            ensureOverlayVisibility();
        }

        /**
         * The overlay shows while unlocked, or on an empty leaf even when locked (locked=true,
         * widget=null gives true), so empty leaves can always be split or deleted.
         */
        private void ensureOverlayVisibility() {
            setOverlayVisible(!locked || widget == null);
            // A root leaf has nothing to be removed from, so it has no delete button.
            if (parent == null)
                buttonLayout.removeComponent(deleteSectionButton);
            else
                buttonLayout.addComponent(deleteSectionButton);
        }

        @Override
        public void logTree(String prefix) {
            logger.debug("{}{}", prefix, this);
        }

        /**
         * Portal layout that reacts to widgets being dragged out of it or dropped into other
         * leaves.
         */
        private class LeafPortalLayout extends StackPortalLayout {

            private static final long serialVersionUID = -1624753026829652251L;

            /**
             * Called when a widget is dragged away; marking it moving stops the source leaf's
             * close paths from closing it during the move.
             */
            @Override
            protected void onTheft(Component component) {
                if (component instanceof DashboardWidget) {
                    ((DashboardWidget) component).setMoving(true);
                }
            }

            public LeafPortalLayout() {
                addLayoutClickListener(new LayoutClickListener() {

                    private static final long serialVersionUID = -6207291295005218842L;

                    @Override
                    public void layoutClick(LayoutClickEvent event) {

                        // Clicking an empty leaf asks the manager to let the user pick a widget
                        // for it.
                        if (widget == null) {
                            manager.openWidgetSelector(LeafArea.this);
                        }
                    }
                });

                addComponentDetachListener(new ComponentDetachListener() {

                    private static final long serialVersionUID = 3077273325110548870L;

                    @Override
                    public void componentDetachedFromContainer(ComponentDetachEvent event) {

                        logger.debug("{}: Component detached: [widget={},parent={}]", LeafArea.this, event.getDetachedComponent(), event.getDetachedComponent().getParent());

                        // If the detached component still reports this layout as parent, the leaf
                        // empties itself, then closes and shuts down the widget.
                        if (event.getDetachedComponent().getParent() == LeafPortalLayout.this) {
                            final DashboardWidget widget = getWidget();
                            setWidget(null);

                            if (widget != null) {
                                if (widget.isOpen()) {
                                    widget.close();
                                }
                                DashboardWidgetFactoryManager.shutdownWidget(widget);
                            }
                        }
                        else {
                            logger.debug("\tParent is different.");

                            if (event.getDetachedComponent() instanceof DashboardWidget) {
                                DashboardWidget widget = (DashboardWidget) event.getDetachedComponent();

                                if (widget.getParent() instanceof LeafPortalLayout) {
                                    LeafPortalLayout otherLayout = (LeafPortalLayout) widget.getParent();

                                    if (otherLayout.getParent() instanceof LeafArea) {
                                        LeafArea otherArea = (LeafArea) otherLayout.getParent();

                                        logger.debug("\tOther area: {}", otherArea);

                                        // Target leaf empty: this leaf clears without closing the
                                        // widget, because onTheft marked it moving, the target
                                        // takes the widget, and the move is saved.
                                        if (otherArea.widget == null) {
                                            doSetWidget(null);
                                            otherArea.absorbWidget(widget);
                                            widget.setMoving(false);
                                            save();
                                        }
                                        else {
                                            boolean shouldSave = manager.isShouldSave();
                                            manager.setShouldSave(false);

                                            int position = otherLayout.getComponentPosition(widget);

                                            // Position 0 means the dropped widget landed above the
                                            // existing one, so it goes to the upper leaf:
                                            // firstWidget = dropped, secondWidget = existing;
                                            // otherwise the order is reversed.
                                            DashboardWidget firstWidget = position == 0 ? widget : otherArea.widget;
                                            DashboardWidget secondWidget = position == 0 ? otherArea.widget : widget;

                                            // Both stay marked moving through the split and the
                                            // removal, because this leaf's widget field still
                                            // refers to the dragged widget and the target leaf is
                                            // closed by splitChild.
                                            firstWidget.setMoving(true);
                                            secondWidget.setMoving(true);

                                            otherArea.parent.splitChild(otherArea,
                                                    DashboardAreaConfiguration.Orientation.VERTICAL,
                                                    firstWidget,
                                                    secondWidget);

                                            // This leaf must have a parent here; removing it lets
                                            // its sibling take the place of its parent split.
                                            LeafArea.this.parent.removeChild(LeafArea.this);

                                            firstWidget.setMoving(false);
                                            secondWidget.setMoving(false);

                                            root.logTree("A\t");

                                            manager.setShouldSave(shouldSave);

                                            save();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Closes and shuts the widget down through the factory manager, unless it is not open, is
         * moving, or this leaf is suspended.
         */
        @Override
        public void close() {
            if (widget != null && widget.isOpen() && !widget.moving && !suspendClose) {
                widget.close();
                DashboardWidgetFactoryManager.shutdownWidget(widget);
            }
        }

        @Override
        public void setSuspendClose(boolean suspendClose) {
            this.suspendClose = suspendClose;
        }

        /**
         * An empty leaf gives a LEAF entry with no widget; otherwise it stores the widget's name
         * together with its own configuration.
         */
        @Override
        public DashboardAreaConfiguration buildConfiguration() {
            DashboardAreaConfiguration result = new DashboardAreaConfiguration();

            result.setType(DashboardAreaConfiguration.Type.LEAF);

            if (widget != null)
                result.setWidget(new DashboardWidgetConfiguration(widget.getName(), widget.buildConfiguration()));

            return result;
        }

        @Override
        public String toString() {
            return "LeafArea [widget=" + widget + ",hc=" + hashCode() + ",cid=" + (isAttached() ? getConnectorId() : -1) +
                    ",p=" + (parent == null ? "null" : parent.hashCode()) + "]";
        }
    }

    /**
     * Rebuilds a subtree from its configuration, passing parent to each new area and placing
     * children through the setters.
     */
    public Area buildArea(final SplitArea parent, final DashboardAreaConfiguration config, final ClientRootUI rootUI) {

        if (config.getType() == DashboardAreaConfiguration.Type.LEAF) {
            DashboardWidgetConfiguration widgetConfig = config.getWidget();
            DashboardWidget widget = null;
            if (widgetConfig != null) {
                // If the factory throws, the leaf stays empty; if open() throws, the widget is
                // already built and is still placed in the leaf. Every failure is only logged.
                try {
                    widget = DashboardWidgetFactoryManager.buildWidget(rootUI, widgetConfig.getFactoryName(),
                            widgetConfig.getConfiguration());
                    widget.setPortalDashboard(this);
                    widget.open();
                }
                catch (Throwable e) {
                    logger.error("Exception opening widget: ", e);
                }
            }

            return new LeafArea(parent, widget);
        }
        else {
            SplitArea result = new SplitArea(parent, config.getOrientation());
            // The saved separator position is applied before the children are built.
            result.splitPanel.setSplitPosition(config.getSplitLocation());

            // A missing child configuration leaves that slot unset.
            if (config.getFirstArea() != null) {
                Area child = buildArea(result, config.getFirstArea(), rootUI);
                result.setFirstChild(child);
            }

            if (config.getSecondArea() != null) {
                Area child = buildArea(result, config.getSecondArea(), rootUI);
                result.setSecondChild(child);
            }

            return result;
        }
    }

}
