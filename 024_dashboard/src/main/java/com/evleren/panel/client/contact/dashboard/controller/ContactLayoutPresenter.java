/*
 * Top-level presenter of the contact widget. It owns a ContactLayoutView whose only child is the
 * view of a PhoneBookListPresenter, and it passes init, destroy and configuration changes down to
 * that presenter. ContactWidget creates it with a null parent, and other code reaches the widget
 * and the event subscriber through its getters.
 */
package com.evleren.panel.client.contact.dashboard.controller;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.ContactWidget;
import com.evleren.panel.client.contact.dashboard.view.ContactLayoutView;
import com.evleren.panel.lib.communication.event.EventSubscriber;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactLayoutPresenter extends ContactPresenter {
    private final ContactWidget contactWidget;
    private final PhoneBookListPresenter phoneBookListPresenter;
    private final ContactLayoutView contactLayoutView;
    private Map<String, String> configuration;
    private final EventSubscriber eventSubscriber;

    /**
     * Set by init and cleared by destroy, so destroy tears down the phone book list only after an
     * init, and a repeated destroy does nothing.
     */
    boolean init = false;

    private static Logger logger = LoggerFactory.getLogger(ContactLayoutPresenter.class);

    /**
     * parent may be null, as ContactWidget passes it. The phone book list view gets an expand
     * ratio of 1.0 so it fills all the spare space in the layout.
     */
    public ContactLayoutPresenter(ClientRootUI rootUI, ContactPresenter parent, EventSubscriber eventSubscriber, ContactWidget contactWidget) {
        super(rootUI, parent);
        logger.debug("Constructing.");
        
        this.contactWidget = contactWidget;
        this.eventSubscriber = eventSubscriber;
        contactLayoutView = new ContactLayoutView();

        phoneBookListPresenter = new PhoneBookListPresenter(rootUI, this);
        contactLayoutView.addComponent(phoneBookListPresenter.getView());
        contactLayoutView.setExpandRatio(phoneBookListPresenter.getView(), 1.0f);
    }

    public EventSubscriber getEventSubscriber() {
        return eventSubscriber;
    }

    @Override
    public void init() {
        logger.debug("Initializing.");

        phoneBookListPresenter.init();
        init = true;
    }

    @Override
    public void destroy() {
        logger.debug("Destroying.");

        if (init) {
            phoneBookListPresenter.destroy();
            init = false;
        }
    }

    /**
     * Keeps the map and forwards the same map to the phone book list presenter on every call.
     */
    public void applyConfig(Map<String, String> configuration) {
        this.configuration = configuration;
        logger.trace("Applying configuration.");
        
        phoneBookListPresenter.applyConfig(configuration);
    }

    public ContactLayoutView getView() {
        return contactLayoutView;
    }

    public PhoneBookListPresenter getPhoneBookListPresenter() {
        return phoneBookListPresenter;
    }

    public ContactWidget getContactWidget() {
        return contactWidget;
    }
}
