/*
 * Checks that deleting a voice mail through the action manager removes its message files and
 * renumbers the remaining messages in the folder. The message sits under context "default", mail
 * box "100" and folder Old, which matches the directory layout built on disk below the root set as
 * the voice mail path.
 */
package com.evleren.panel.agent.asterisk.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailBox;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailContext;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailModel;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailDeleteRequest;
import com.evleren.panel.lib.communication.request.api.Reply;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsteriskVoiceMailActionManagerTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void deleteRemovesTheMessageFilesAndClosesTheGap() throws Exception {
		File old = new File(root.getRoot(), "default/100/Old");
		old.mkdirs();
		for (String name : new String[] {"msg0000.txt", "msg0000.wav", "msg0001.txt", "msg0001.wav"}) {
			new File(old, name).createNewFile();
		}
		// The action controller's voice mail path is static, so it is set before the request and
		// stays set for later tests in the same JVM.
		AsteriskVoiceMailActionController.setVoiceMailPath(root.getRoot().getPath());
		AsteriskVoiceMailContext context = new AsteriskVoiceMailContext(new AsteriskVoiceMailModel("vm", "host", "wav", "/"), "default");
		AsteriskVoiceMailFolder folder = new AsteriskVoiceMailFolder(new AsteriskVoiceMailBox(context, "100"), AsteriskVoiceMailFolder.Type.OLD);
		// The voice mail's file path points at the first message's .txt file, which identifies
		// msg0000 as the one to delete.
		AsteriskVoiceMail voiceMail = new AsteriskVoiceMail(folder, "id", "vm", new File(old, "msg0000.txt").getPath(), "", "200", 7, 42);

		Reply reply = new AsteriskVoiceMailActionManager("vm").handleRequest("client", new AsteriskVoiceMailDeleteRequest(voiceMail));

		assertNull(reply.getException());
		List<String> left = Arrays.asList(old.list());
		Collections.sort(left);
		// Deleting msg0000 leaves msg0001.txt and msg0001.wav, which take the freed number, so
		// only the msg0000 pair remains.
		assertEquals(Arrays.asList("msg0000.txt", "msg0000.wav"), left);
	}
}
