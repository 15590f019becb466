package com.ixdelin.genymotion.ide.eclipse.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public interface IPreferenceConstants {

	// Genymotion installation
	public final static String PATH_LAUNCHPAD_DIR_PREFERENCE = "pathLaunchpadDir";

}
