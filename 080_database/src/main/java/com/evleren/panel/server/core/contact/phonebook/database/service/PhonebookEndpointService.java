/*
 * Lets callers obtain a PhonebookService through an interface, without depending on the concrete
 * provider.
 */
package com.evleren.panel.server.core.contact.phonebook.database.service;

import com.evleren.panel.server.core.contact.phonebook.database.impl.PhonebookService;

public interface PhonebookEndpointService {
  public PhonebookService getPhoneBookService();
}
