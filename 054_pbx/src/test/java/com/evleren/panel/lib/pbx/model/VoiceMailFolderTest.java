/*
 * Checks that setI18nKey fires exactly one "i18nKey" property change to listeners on the folder's
 * PropertyChangeSupport, with the new key as its new value.
 */
package com.evleren.panel.lib.pbx.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VoiceMailFolderTest {

    @Test
    public void i18nKeyListenerHearsNewKey() {
        VoiceMailFolder folder = new VoiceMailFolder(null, "INBOX", 1, "inbox", true);
        List<Object> heard = new ArrayList<>();
        folder.getPropertyChangeSupport().addPropertyChangeListener("i18nKey", e -> heard.add(e.getNewValue()));
        folder.setI18nKey("vm.folder.inbox");
        assertEquals(1, heard.size());
        assertEquals("vm.folder.inbox", heard.get(0));
    }
}
