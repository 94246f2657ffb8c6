package com.evleren.panel.server.configuration;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter for matching directories.
 */
final class DirectoryFilter implements FileFilter {
	@Override
    public final boolean accept(final File path) {
        return path.isDirectory(); 
    } 
}
