/*
 * One device as filled by VMToolsEngine.getMachines; guest properties that are not set hold empty
 * strings.
 */
package com.ixdelin.genymotion.lib;

/**
 * A virtual device: one VirtualBox virtual machine.
 */
public class VMToolsMachine {
	public enum Status {
		On, Off
	}

	public String name;
	public String androidVersion;
	public String genymotionVersion;
	public Status status;
	String ipAddress;

	public String getIPAddress() {
		return ipAddress;
	}

	public Status getStatus() {
		return status;
	}
}
