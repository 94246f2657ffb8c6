package com.evleren.panel.server.license;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter that accepts only the license library files
*/
final class LicenseJarFilter implements FileFilter {

	@Override
	public final boolean accept(File file) {
		return file.getName().contains("com.evleren.panel.lib.license");
	}

}
