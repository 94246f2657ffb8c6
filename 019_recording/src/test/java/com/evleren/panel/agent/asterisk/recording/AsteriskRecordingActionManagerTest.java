/*
 * Checks how the recording action manager handles delete requests under the recording root set in
 * its config manager's model. A request names a recording by its path without an extension. Every
 * file in that directory with exactly that base name is removed. Other recordings, names that only
 * begin with the base name, and files outside the root are kept.
 */
package com.evleren.panel.agent.asterisk.recording;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.asterisk.request.AsteriskRecordingDeleteRequest;
import com.evleren.panel.lib.communication.request.Reply;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsteriskRecordingActionManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deleteRemovesEveryFileOfTheRecordingAndNothingOutsideTheRoot() throws Exception {
		File root = folder.newFolder("rec");
		File day = new File(root, "2024");
		day.mkdir();
		File wav = new File(day, "out-100.wav");
		File txt = new File(day, "out-100.txt");
		File other = new File(day, "in-200.wav");
		// This file has the recording's name but lies in the temporary folder above the root, so a
		// path that escaped the root would reach it.
		File outside = folder.newFile("out-100.wav");
		for (File file : new File[] {wav, txt, other}) {
			file.createNewFile();
		}
		AsteriskRecordingConfigManager configManager = new AsteriskRecordingConfigManager();
		configManager.getConfigModel().setRootPath(root.getPath());
		AsteriskRecordingActionManager manager = new AsteriskRecordingActionManager();
		manager.setAsteriskRecordingConfigManager(configManager);

		// The base path "…/2024/out-100" matches both out-100.wav and out-100.txt, but not
		// in-200.wav.
		Reply reply = manager.handleRequest(new AsteriskRecordingDeleteRequest(new File(day, "out-100").getPath()));

		assertNull(reply.getException());
		assertFalse(wav.exists());
		assertFalse(txt.exists());
		assertTrue(other.exists());

		// Two parent steps from the dated folder lead out of the root, so the manager must refuse
		// and return the refusal as the reply's exception.
		Reply refused = manager.handleRequest(new AsteriskRecordingDeleteRequest(new File(day, "../../out-100").getPath()));
		assertNotNull(refused.getException());
		assertTrue(outside.exists());
	}

	@Test
	public void deleteKeepsRecordingsWhoseNameOnlyStartsWithTheBaseName() throws Exception {
		File root = folder.newFolder("rec");
		File wav = new File(root, "out-100.wav");
		// "out-1000" begins with "out-100", so a plain prefix match would delete it too.
		File longer = new File(root, "out-1000.wav");
		wav.createNewFile();
		longer.createNewFile();
		AsteriskRecordingConfigManager configManager = new AsteriskRecordingConfigManager();
		configManager.getConfigModel().setRootPath(root.getPath());
		AsteriskRecordingActionManager manager = new AsteriskRecordingActionManager();
		manager.setAsteriskRecordingConfigManager(configManager);

		assertNull(manager.handleRequest(new AsteriskRecordingDeleteRequest(new File(root, "out-100").getPath())).getException());
		assertFalse(wav.exists());
		assertTrue(longer.exists());
	}
}
