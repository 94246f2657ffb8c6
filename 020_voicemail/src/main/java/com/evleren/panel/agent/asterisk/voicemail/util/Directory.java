package com.evleren.panel.agent.asterisk.voicemail.util;

import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A watched directory of the voicemail tree: its watcher, the model object it stands for (the
 * model, a context, a mail box or a folder), its child directories and, for a folder, its voice
 * mails, each keyed by absolute path.
 */
public class Directory {

	private final Directory parent;
	private final int wd;
	private String path;
	private final Object object;
	private final ConcurrentHashMap<String, Directory> childDirectories = new ConcurrentHashMap<String, Directory>();
	private final ConcurrentHashMap<String, AsteriskVoiceMail> voiceMail = new ConcurrentHashMap<String, AsteriskVoiceMail>();

	public Directory(Directory parent, int wd, String path, Object object) {
		this.parent = parent;
		this.wd = wd;
		this.path = path;
		this.object = object;
	}

	public Directory getParent() {
		return parent;
	}

	public int getWd() {
		return wd;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Object getObject() {
		return object;
	}

	public ConcurrentHashMap<String, Directory> getChildDirectories() {
		return childDirectories;
	}

	public void addChildDirectory(String path, Directory directory) {
		childDirectories.put(path, directory);
	}

	public void removeChildDirectory(String path) {
		childDirectories.remove(path);
	}

	public ConcurrentHashMap<String, AsteriskVoiceMail> getVoiceMail() {
		return voiceMail;
	}

	public void addVoiceMail(String path, AsteriskVoiceMail asteriskVoiceMail) {
		voiceMail.put(path, asteriskVoiceMail);
	}

	public void removeVoiceMail(String path) {
		voiceMail.remove(path);
	}
}
