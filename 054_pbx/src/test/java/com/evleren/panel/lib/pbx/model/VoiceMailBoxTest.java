/*
 * Checks that a group reindexes a box when it is renamed. After setName changes "100" to "200",
 * the group's name index finds the same box under "200".
 */
package com.evleren.panel.lib.pbx.model;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class VoiceMailBoxTest {

    @Test
    public void renamedBoxIsFoundByItsNewName() {
        VoiceMailBoxGroup group = new VoiceMailBoxGroup("default", "default");
        VoiceMailBox box = new VoiceMailBox(group, "100");
        group.addVoiceMailBox(box);
        box.setName("200");
        assertSame(box, group.getVoiceMailBoxes().get("name", "200"));
    }
}
