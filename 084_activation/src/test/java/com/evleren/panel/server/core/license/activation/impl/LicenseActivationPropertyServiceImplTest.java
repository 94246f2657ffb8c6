/*
 * Checks that the property service keeps one value per key: a second set replaces the first, and
 * setting null removes the key so a later get returns null.
 */
package com.evleren.panel.server.core.license.activation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LicenseActivationPropertyServiceImplTest {

    @Test
    public void storesReplacesAndRemovesByKey() {
        LicenseActivationPropertyServiceImpl service = new LicenseActivationPropertyServiceImpl();
        service.setProperty("serial", "A-1");
        service.setProperty("serial", "B-2");
        assertEquals("B-2", service.getProperty("serial"));

        // A null value acts as removal, not as a stored null.
        service.setProperty("serial", null);
        assertNull(service.getProperty("serial"));
        // a null value for an absent key stores nothing
        service.setProperty("other", null);
        assertNull(service.getProperty("other"));
    }
}
