/*
 * Interface with no methods, implemented by BrokerService here.
 */
package com.evleren.panel.broker;

public interface IBrokerService {

}
