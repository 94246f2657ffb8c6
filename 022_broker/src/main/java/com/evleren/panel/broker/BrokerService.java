/*
 * Empty class that implements the IBrokerService interface.
 */
package com.evleren.panel.broker;

public class BrokerService implements IBrokerService {



}
