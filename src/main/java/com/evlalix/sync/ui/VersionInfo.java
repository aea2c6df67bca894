/*
 * Returns a version string fixed in the source, not read from the package.
 */
package com.evlalix.sync.ui;

public class VersionInfo {
	
    public static String getVersion() {
    	return "1.9.4";
    }
}
