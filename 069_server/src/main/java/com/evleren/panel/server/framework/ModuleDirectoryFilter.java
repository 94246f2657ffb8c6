package com.evleren.panel.server.framework;

import java.io.File;
import java.io.FileFilter;

final class ModuleDirectoryFilter implements FileFilter {
	@Override
	public final boolean accept(File file) {
		return file.isDirectory();
	}
}
