/*
 * Mutable bean holding a username and password. It has both a no-argument constructor with setters
 * and a constructor taking both values, and a getter for each field.
 */
package com.evleren.panel.server.core.authentication;

/**
 * The credentials that FreePBXAuthenticationProvider posts, as JSON, to a PBX's check-auth path.
 */
public class UserAuth {
    private String username;
    private String password;

    public UserAuth() {
    }

    public UserAuth(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
