/*
 * Keeps the running activator in a static field between start and stop, and finds or creates the
 * plug-in's own named console in the Console view for other code to print to.
 */
package com.ixdelin.genymotion.ide.eclipse;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: holds the preference store and the plug-in's console.
 */
public class GenymotionPlugin extends AbstractUIPlugin {
	private static final String CONSOLE_NAME = "Genymotion";
	private static GenymotionPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start succeeds, so getDefault returns null before start and
		// again after stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers already get null while the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	public static GenymotionPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the plug-in's console of the Console view, added there when absent.
	 */
	public static MessageConsole findConsole() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		// Matched by name alone: the first console called Genymotion is reused, and the cast
		// throws ClassCastException if that console is not a MessageConsole.
		for (IConsole existing : manager.getConsoles()) {
			if (CONSOLE_NAME.equals(existing.getName())) {
				return (MessageConsole) existing;
			}
		}
		// Created with no image descriptor and registered with the manager, so later calls find it
		// by name instead of adding another.
		MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}
}
