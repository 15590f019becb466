/*
 * Shows IDE log messages in an Eclipse message console stream and copies each one to a log file in
 * the user's home directory, which is truncated whenever an instance is created. Every message is
 * flushed to both targets at once, and write errors go to standard error instead of being thrown.
 */
package com.ixdelin.genymotion.ide.eclipse;

import com.ixdelin.genymotion.lib.IdeConsole;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.ui.console.MessageConsoleStream;

public class EclipseConsole extends IdeConsole {
	private MessageConsoleStream console;
	private BufferedWriter output;
	private String output_file;

	public EclipseConsole(MessageConsoleStream eclipseConsole) {
		console = eclipseConsole;
		// The writer is still null when print runs just below, so the "Output file" line reaches
		// the console but not the file.
		output = null;

		output_file = System.getProperty("user.home") + File.separator + ".genymotion-eclipse.log";
		print("Output file: " + output_file + "\n");
		try {
			output = new BufferedWriter(new FileWriter(output_file, false));
		} catch (Exception ex) {
			System.err.println(output_file + ": unable to open file: " + ex.toString());
		}
	}

	/**
	 * The log file is closed only when the garbage collector finalizes the object. Nothing here
	 * closes it explicitly.
	 */
	protected void finalize() throws Throwable {
		if (output != null)
			output.close();
	}

	public void print(String message) {
		// A null console stream drops the message entirely, so nothing reaches the file either.
		if (console == null)
			return;

		console.print(message);
		try {
			console.flush();
		} catch (IOException e) {
			System.err.println("Console: unable to flush data: " + e.toString());
		}

		if (output != null) {
			try {
				output.write(message);
				output.flush();
			} catch (IOException e) {
				System.err.println(output_file + ": unable to write log in file: " + e.toString());
			}
		}
	}
}
