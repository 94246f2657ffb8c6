/*
 * Common type for user actions, naming their user property key.
 */
package com.evleren.panel.client.user.action;

public interface UserAction {
    
    public static final String PROPERTY_USER = "user";
    
}
