/*
 * Runs VBoxManage as a child process to check that it works, list the virtual devices with their
 * state and guest properties, and launch the player binary from a given folder. Each query goes
 * through vboxManage, which logs the command, merges stderr into stdout and turns a non-zero exit
 * into an IOException carrying the output. The static init flag is shared by all instances, set
 * only when initialize succeeds, and never set back to false.
 */
package com.ixdelin.genymotion.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the virtual devices through VirtualBox's command-line tool, VBoxManage, found on PATH.
 */
public class VMToolsEngine {
	private static boolean init = false;
	private String launchpadPath;
	private IdeConsole console;

	public VMToolsEngine(String launchpadPath, IdeConsole console) {
		this.launchpadPath = launchpadPath;
		this.console = console;
	}

	public static boolean isInit() {
		return init;
	}

	public boolean initialize() {
		try {
			console.println("VBoxManage version: " + vboxManage("--version").trim());
		} catch (IOException e) {
			console.println("Unable to run VBoxManage: " + e.getMessage());
			return false;
		}
		init = true;
		return true;
	}

	public String getGenymotionPath() {
		return launchpadPath;
	}

	/**
	 * Returns the devices, or null when VBoxManage fails.
	 */
	public VMToolsMachine[] getMachines() {
		try {
			String running = vboxManage("list", "runningvms");
			List<VMToolsMachine> machines = new ArrayList<VMToolsMachine>();
			// Each line reads: "name" {uuid}
			for (String line : vboxManage("list", "vms").split("\n")) {
				// For a line such as "Nexus 5" {uuid}, end is the closing quote and the name lies
				// between the quotes; a blank line gives -1 and is skipped.
				int end = line.lastIndexOf('"');
				if (end <= 0) {
					continue;
				}
				VMToolsMachine machine = new VMToolsMachine();
				machine.name = line.substring(1, end);
				// The quoted name, quotes included, is searched in the runningvms output, so
				// "Nexus 5" does not match a running "Nexus 50".
				machine.status = running.contains(line.substring(0, end + 1)) ? VMToolsMachine.Status.On : VMToolsMachine.Status.Off;
				// Three more VBoxManage calls per device; a failure in any of them aborts the
				// whole listing and returns null.
				machine.androidVersion = guestProperty(machine.name, "android_version");
				machine.genymotionVersion = guestProperty(machine.name, "genymotion_version");
				machine.ipAddress = guestProperty(machine.name, "androvm_ip_management");
				machines.add(machine);
			}
			return machines.toArray(new VMToolsMachine[0]);
		} catch (IOException e) {
			console.println("Unable to list virtual devices: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Starts the player on the device and does not wait for it.
	 */
	public void startMachine(String name, String playerFolder, String pluginVersion, String ide) {
		try {
			// The player process is started and dropped: its exit code and output are never read.
			new ProcessBuilder(playerFolder + File.separator + "player", "--vm-name", name,
					"--from-plugin=" + pluginVersion, "--ide", ide).start();
		} catch (IOException e) {
			console.println("Unable to start player: " + e.getMessage());
		}
	}

	private String guestProperty(String name, String property) throws IOException {
		// VBoxManage prints "Value: VALUE", or "No value set!"
		String value = vboxManage("guestproperty", "get", name, property).trim();
		// Strips the seven-character "Value: " prefix, so "Value: 4.4.4" gives "4.4.4"; "No value
		// set!" or any other text gives an empty string.
		return value.startsWith("Value: ") ? value.substring(7) : "";
	}

	private String vboxManage(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		// Puts the tool name first, so the command is VBoxManage followed by the args, resolved
		// through PATH.
		command.add(0, "VBoxManage");
		console.println("Running: " + String.join(" ", command));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe; bytes are
		// decoded with the platform charset.
		String output = new String(process.getInputStream().readAllBytes());
		try {
			if (process.waitFor() != 0) {
				throw new IOException(output.trim());
			}
		} catch (InterruptedException e) {
			// An interrupt is reported as an IOException, so callers handle it like a failed
			// command.
			throw new IOException(e);
		}
		return output;
	}
}
