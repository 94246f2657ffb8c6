package com.evleren.panel.vaadin.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;

/**
 * Shows an overlay component over a content component. The overlay's point given by the overlay
 * alignment is put on the wrapper's point given by the alignment, moved by x and y pixels: with
 * BOTTOM_RIGHT and TOP_RIGHT the overlay hangs below the wrapper's right edge. The overlay is shown
 * while it is set visible; with hide on click, a click in it hides it.
 */
public class OverlayWrapper extends CustomComponent {
	private static final long serialVersionUID = 1L;

	/** Gives the layer its position context. */
	private final CssLayout frame = new CssLayout() {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getCss(Component c) {
			return "position: relative;";
		}
	};
	/** Holds the content, then the overlay holder. */
	private final CssLayout layer = new CssLayout() {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getCss(Component c) {
			return c == overlayHolder ? getOverlayCss() : null;
		}
	};
	private final CssLayout overlayHolder = new CssLayout();

	private Component content;
	private Alignment align = Alignment.TOP_LEFT;
	private Alignment overlayAlign = Alignment.TOP_LEFT;
	private int x;
	private int y;
	private boolean overlayVisible = true;
	private boolean hideOnClick;

	public OverlayWrapper() {
		addStyleName("overlay-wrapper");
		overlayHolder.addStyleName("overlay");
		overlayHolder.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				if (hideOnClick) {
					setOverlayVisible(false);
				}
			}
		});
		layer.addComponent(overlayHolder);
		frame.addComponent(layer);
		setCompositionRoot(frame);
		updateSize();
	}

	public Component getContent() {
		return content;
	}

	public void setContent(Component content) {
		if (this.content != null) {
			layer.removeComponent(this.content);
		}
		this.content = content;
		if (content != null) {
			layer.addComponent(content, 0);
		}
	}

	public void setOverlay(Component overlay) {
		overlayHolder.removeAllComponents();
		if (overlay != null) {
			overlayHolder.addComponent(overlay);
		}
	}

	public boolean isOverlayVisible() {
		return overlayVisible;
	}

	public void setOverlayVisible(boolean overlayVisible) {
		this.overlayVisible = overlayVisible;
		overlayHolder.setVisible(overlayVisible);
	}

	public void setHideOnClick(boolean hideOnClick) {
		this.hideOnClick = hideOnClick;
	}

	public void setAlign(Alignment align) {
		this.align = align;
		layer.markAsDirty();
	}

	public void setOverlayAlign(Alignment overlayAlign) {
		this.overlayAlign = overlayAlign;
		layer.markAsDirty();
	}

	public void setX(int x) {
		this.x = x;
		layer.markAsDirty();
	}

	public void setY(int y) {
		this.y = y;
		layer.markAsDirty();
	}

	/**
	 * For example align BOTTOM_RIGHT, overlay align TOP_RIGHT and y 10 give "left: 100%; top:
	 * 100%; transform: translate(calc(-100% + 0px), calc(0% + 10px))".
	 */
	String getOverlayCss() {
		return "position: absolute; z-index: 1; left: " + horizontal(align) + "%; top: " + vertical(align)
				+ "%; transform: translate(calc(" + -horizontal(overlayAlign) + "% + " + x + "px), calc("
				+ -vertical(overlayAlign) + "% + " + y + "px));";
	}

	private static int horizontal(Alignment alignment) {
		return alignment.isLeft() ? 0 : alignment.isCenter() ? 50 : 100;
	}

	private static int vertical(Alignment alignment) {
		return alignment.isTop() ? 0 : alignment.isMiddle() ? 50 : 100;
	}

	@Override
	public void setWidth(float width, Sizeable.Unit unit) {
		super.setWidth(width, unit);
		updateSize();
	}

	@Override
	public void setHeight(float height, Sizeable.Unit unit) {
		super.setHeight(height, unit);
		updateSize();
	}

	/**
	 * The inner layouts fill a wrapper of defined size and take their content's size otherwise.
	 * Called from the superclass constructor too, before the layouts exist.
	 */
	private void updateSize() {
		if (frame == null) {
			return;
		}
		for (CssLayout layout : new CssLayout[] { frame, layer }) {
			layout.setWidth(getWidth() < 0 ? null : "100%");
			layout.setHeight(getHeight() < 0 ? null : "100%");
		}
	}
}
