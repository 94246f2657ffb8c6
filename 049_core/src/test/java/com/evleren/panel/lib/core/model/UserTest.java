/*
 * Checks that a User built from an id accepts a group through addUserGroup and then returns it
 * from getUserGroups.
 */
package com.evleren.panel.lib.core.model;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest {

    @Test
    public void userMadeWithAnIdTakesGroups() {
        User user = new User("u1");
        UserGroup sales = new UserGroup("sales", "Sales");
        user.addUserGroup(sales);
        assertTrue(user.getUserGroups().contains(sales));
    }
}
