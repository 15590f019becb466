/*
 * Detects macOS by a case-insensitive search for "mac" in os.name.
 */
package com.ixdelin.genymotion.lib;

public class Utils {
	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0;
	}
}
