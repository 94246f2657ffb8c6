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
		if (file.isFile() && file.getName().startsWith(bundleName + "_"))
			return true;
		return false;
	}

}
