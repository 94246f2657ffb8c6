package com.evleren.panel.agent.asterisk.voicemail.util;

import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the voicemail agent.
 */
public class Utilities {

	/**
	 * The directory name Asterisk gives a mail box folder of this type; the agent controller maps
	 * the same names back in addVoiceMailFolder.
	 */
	public static String convertTypeToFolderName(AsteriskVoiceMailFolder.Type type) {
		switch (type) {
		case INBOX:
			return "INBOX";
		case OLD:
			return "Old";
		case WORK:
			return "Work";
		case FAMILY:
			return "Family";
		default:
			return "Friends";
		}
	}

	/** Lower case hex MD5 of the value. */
	public static String MD5(String value) {
		return com.evleren.panel.lib.util.Utilities.md5HashString(value);
	}

	public static boolean isSymlink(File file) throws IOException {
		return com.evleren.panel.lib.util.Utilities.isSymlink(file);
	}
}
