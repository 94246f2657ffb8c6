package com.evleren.panel.server.framework;

import java.io.File;
import java.io.FileFilter;

final class BundleFileFilter implements FileFilter {
	private String bundleName;

	public BundleFileFilter(String bundleName) {
		this.bundleName = bundleName;
	}	
    
	@Override
	public final boolean accept(File file) {
		String name = file.getName();
		String prefix = bundleName + "_";
		if (file.isFile() && name.startsWith(prefix) && name.length() > prefix.length()
				&& Character.isDigit(name.charAt(prefix.length())))
			return true;
		return false;
	}

}
