/*
 * Empty full-size vertical container with spacing between its children; it logs once when
 * constructed and leaves adding child components to callers.
 */
package com.evleren.panel.client.contact.dashboard.view;

import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactLayoutView extends VerticalLayout {

    private static final long serialVersionUID = 5745345392700515658L;

    private static Logger logger = LoggerFactory.getLogger(ContactLayoutView.class);

    public ContactLayoutView() {
        
        logger.debug("Constructing.");
        this.setSizeFull();
        this.setSpacing(true);
        
    }
    
}
