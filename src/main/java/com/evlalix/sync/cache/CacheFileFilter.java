package com.evlalix.sync.cache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * Accepts the file names that are not in the excluded list
 */
class CacheFileFilter implements FilenameFilter {
	final CacheManager cacheManager;
	final List excludedNames;

	CacheFileFilter(CacheManager cacheman, List excludeL) {
		cacheManager = cacheman;
		excludedNames=excludeL;
	}

	@Override
	public boolean accept(File dir, String name) {
		// A null list, as getAllCacheFileNames returns for an empty table, excludes nothing, so
		// every file is accepted.
		if(excludedNames!=null){
			return !excludedNames.contains(name);
		}
		return true;
	}
}
