package com.ixdelin.genymotion.lib;

/**
 * Where the library prints what it does, implemented by each IDE.
 */
public abstract class IdeConsole {
	public abstract void print(String message);

	public void println(String message) {
		print(message + "\n");
	}
}
