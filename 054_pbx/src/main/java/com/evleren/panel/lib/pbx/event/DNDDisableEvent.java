package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Extension;

/**
 * Event produced when the Do-Not-Disturb feature is disabled on a particular extension.
 */
public class DNDDisableEvent extends ExtensionEvent {

    private static final long serialVersionUID = 7322559393849979889L;

    /**
     * Adds nothing beyond the fixed type "dndDisable" and what the ExtensionEvent constructor
     * stores.
     */
    public DNDDisableEvent(String coreServerId, Extension extension) {
        super("dndDisable", coreServerId, extension);
    }
}
