/*
 * An Eclipse command handler that opens a modal window listing Genymotion virtual devices. The
 * window can start a device, refresh the list or launch the Genymotion creation wizard. On first
 * use it loads the Genymotion engine from the configured directory. If that directory is missing,
 * it opens a preference dialog and shows no window. The device list is read on the UI thread
 * through asyncExec after the window opens. The devices array keeps the same order as the table
 * rows, so a row's selection index picks out its device when deciding whether Start is enabled.
 */
package com.ixdelin.genymotion.ide.eclipse.actions;

import com.ixdelin.genymotion.ide.eclipse.EclipseConsole;
import com.ixdelin.genymotion.ide.eclipse.GenymotionPlugin;
import com.ixdelin.genymotion.ide.eclipse.preferences.GenymotionPage;
import com.ixdelin.genymotion.ide.eclipse.preferences.IPreferenceConstants;
import com.ixdelin.genymotion.ide.eclipse.preferences.MainPage;
import com.ixdelin.genymotion.lib.IdeConsole;
import com.ixdelin.genymotion.lib.Utils;
import com.ixdelin.genymotion.lib.VMToolsEngine;
import com.ixdelin.genymotion.lib.VMToolsMachine;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class GenymotionHandler extends AbstractHandler {
	private VMToolsEngine engine;
	/**
	 * Holds one entry per table row, in row order. It is null while the placeholder row is shown,
	 * which keeps Start disabled.
	 */
	private VMToolsMachine devices[];
	Label topLabel;
	Label bottomLabel;

	/**
	 * Each handler instance creates its own console, which reopens and truncates the log file.
	 */
	IdeConsole console = new EclipseConsole(GenymotionPlugin.findConsole().newMessageStream());

	/**
	 * Returns true at once when the engine is already initialized. Otherwise it needs a valid
	 * directory from the preferences and a successful engine initialization. A false result makes
	 * execute return without opening a window.
	 */
	private boolean loadLibrary() {
		if (VMToolsEngine.isInit()) {
			return true;
		}
		console.println("Loading Genymotion library");
		String launchpadPath = getLaunchpadDirFromPrefs();
		// getLaunchpadDirFromPrefs has already shown an error dialog by this point. The preference
		// dialog then lets the user set the directory, and the command must be run again.
		if (launchpadPath == null) {
			displaySetPreferenceLaunchpadDir();
			return false;
		}

		engine = new VMToolsEngine(launchpadPath, console);
		console.println("Trying to initialize engine");
		if (engine.initialize() == false) {
			console.println("Initialize Engine: failed");
			return false;
		} else {
			console.println("Initialize Engine: success");
		}

		return true;
	}

	public Object execute(ExecutionEvent event) {
		if (loadLibrary() == false) {
			return null;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();

		int borderType = SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL;
		final Shell shell = new Shell(display, borderType);
		Rectangle screenSize = display.getPrimaryMonitor().getBounds(); 
		// The window gets 45% of the primary monitor, with a floor of 900x500 pixels. For example,
		// on a 1920x1080 monitor 864 rises to 900 and 486 rises to 500.
		shell.setSize(Math.max(screenSize.width * 45 / 100, 900), Math.max(screenSize.height * 45 / 100, 500));
		shell.setText("Genymotion Virtual Devices Manager");
		// The table takes the left column and grows to fill the space, and the button panel takes
		// the right column. The two labels span both columns.
		GridLayout layout = new GridLayout(2, false); // two columns, not of equal width
		shell.setLayout(layout);

		topLabel = new Label(shell, SWT.WRAP);
		topLabel.setText("List of available Genymotion virtual devices");
		GridData topLabelGridData = new GridData();
		topLabelGridData.horizontalSpan = 2;
		topLabel.setLayoutData(topLabelGridData);

		// Create a table of virtual devices
		Table table = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(tableData);
		String[] titles = {
			"Name",
			"AOSP Version",
			"Genymotion version",
			"IP Address",
			"State" };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
		}

		// Create a list of buttons related to editing the list
		final Composite buttonPanel = new Composite(shell, SWT.NONE);
		final RowLayout buttons = new RowLayout(SWT.VERTICAL);
		buttons.fill = true;
		buttonPanel.setLayout(buttons);

		// The plugin version and IDE name are passed to Genymotion both when the wizard is
		// launched and when a device is started.
		final String pluginVersion = GenymotionPlugin.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
		final String ide;
		String tmpIDE = "Eclipse variant";
		try {
			// If there is no product, or any exception is thrown, the default name "Eclipse
			// variant" is kept.
			tmpIDE = Platform.getProduct().getName();
		} catch( Exception ignore ) {
		}
		ide = tmpIDE;

		Button bNew = new Button(buttonPanel, SWT.PUSH);
		bNew.setText("New...");
		bNew.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// The Genymotion executable is started from the engine's path and is not
					// waited on. The table is not refreshed afterwards, so a new device appears
					// only after Refresh.
					ProcessBuilder pb = new ProcessBuilder(engine.getGenymotionPath() + "/genymotion", "--open-wizard",
							"--from-plugin=" + pluginVersion,
							"--ide", ide);
					pb.start();
				} catch (IOException e) {
					e.printStackTrace();
					console.println("Run Genymotion wizard: failed: " + e.toString());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		final Button bStart = new Button(buttonPanel, SWT.PUSH);
		bStart.setEnabled(false);
		bStart.setText("Start...");
		bStart.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Start is enabled only when a row is selected and devices is set, so a selection
				// exists here. With several rows selected, the first row's name column is used.
				final String deviceName = table.getSelection()[0].getText();
				console.println("Starting device: " + deviceName);
				bottomLabel.setText("Starting device: " + deviceName + ". Please wait...");
				// The wait message is set first, and the start call runs later on the UI thread.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						String playerFolder = getLaunchpadDirFromPrefs();
						// On macOS, the directory already ends in Contents/MacOS. If a player.app
						// bundle sits inside it, the path goes down into that bundle's own
						// Contents/MacOS folder.
						if (Utils.isMac()) {
							if ((new File(playerFolder + File.separator + "player.app")).exists()) {
								playerFolder += File.separator + "player.app" + File.separator + "Contents" + File.separator + "MacOS";
							}
						}
						engine.startMachine(deviceName, playerFolder, pluginVersion, ide);
						console.println("Device [" + deviceName + "]: started");
						resetBottomLabel(0);
					}
				});
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button bRefresh = new Button(buttonPanel, SWT.PUSH);
		bRefresh.setText("Refresh");
		bRefresh.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				bottomLabel.setText("Refreshing list of devices. Please wait...");
				console.println("Try to refresh...");
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						// A refresh rebuilds the rows and then re-checks Start, because rebuilding
						// the rows clears the selection.
						updateVirtualDevicesList(table);
						updateStartButton(table, bStart);
						resetBottomLabel(0);
						console.println("Refresh: success");
					}
				});
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Register events
		table.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Each change of selection re-checks whether the newly selected device can be
				// started.
				updateStartButton(table, bStart);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Update Genymotion virtual devices list
		table.removeAll();
		// Placeholder row shown until the device list loads. updateVirtualDevicesList removes it
		// with removeAll. No device stands behind it.
		devices = null;
		TableItem item = new TableItem(table, 128);
		// The placeholder text goes in column 3, the "IP Address" column.
		item.setText(3, "Please wait...");
		// Each column is packed to fit its header and the placeholder text.
		for (TableColumn col: table.getColumns()) {
			col.pack();
		}

		bottomLabel = new Label(shell, SWT.WRAP);
		GridData bottomLabelGridData = new GridData();
		bottomLabelGridData.horizontalSpan = 2;
		bottomLabel.setLayoutData(bottomLabelGridData);
		bottomLabel.setText("Refreshing list of devices. Please wait...");

		shell.open();

		// The first list load is queued after the window opens, so the window appears with the
		// placeholder row before the device query runs.
		if (VMToolsEngine.isInit() == true) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					updateVirtualDevicesList(table);
					updateStartButton(table, bStart);
					resetBottomLabel(0);
				}
			});
		}

		return null;
	}

	/**
	 * The selection index is used directly into devices, which holds because rows are created in
	 * devices order. Start is enabled for every status other than On.
	 */
	private void updateStartButton(Table table, Button bStart) {
		int idDevice = table.getSelectionIndex();
		if (idDevice < 0 || devices == null) {
			bStart.setEnabled(false);
		} else {
			boolean isRunning = (devices[idDevice].status == VMToolsMachine.Status.On);
			bStart.setEnabled(!isRunning);
		}
	}

	private void updateVirtualDevicesList(Table table) {
		VMToolsMachine machines[] = engine.getMachines();
		// The table rows, and the devices they show, are left unchanged when the list cannot be read.
		if (machines == null) {
			console.println("[Error] Genymotion plugin has been unable to retrieve list of virtual devices");
			return ;
		}
		// devices is replaced before the rows are rebuilt, so indices match again once the loop
		// ends.
		devices = machines;

		table.removeAll();
		for (int i = 0; i < devices.length; ++i) {
			// Fill a row with the device's details
			TableItem item = new TableItem(table, 128);
			item.setText(0, devices[i].name);
			item.setText(1, devices[i].androidVersion);
			item.setText(2, devices[i].genymotionVersion);
			item.setText(3, devices[i].getIPAddress());
			item.setText(4, devices[i].getStatus().toString());

			// Print debug informations on console
			console.print("[INFO] device number " + i + ": ");
			console.print("[" + devices[i].name + "]");
			console.print("[" + devices[i].androidVersion + "]");
			console.print("[" + devices[i].genymotionVersion + "]");
			console.print("[" + devices[i].getIPAddress() + "]");
			console.println("[" + devices[i].getStatus().toString() + "]");
		}

		// Columns are packed again so that their widths fit the new device details.
		for (TableColumn col: table.getColumns()) {
			col.pack();
		}
	}

	/**
	 * Returns the trimmed preference value, with Contents/MacOS appended on macOS. For example, "
	 * /opt/genymotion " becomes "/opt/genymotion". It returns null after showing an error dialog
	 * if the setting cannot be read, is blank, or names a path that does not exist.
	 */
	private String getLaunchpadDirFromPrefs() {
		String launchpadDir;
		try {
			launchpadDir = GenymotionPlugin.getDefault().getPreferenceStore().getString(IPreferenceConstants.PATH_LAUNCHPAD_DIR_PREFERENCE);
		} catch (Exception e) {
			MessageDialog.openError(null, "Error while reading setting", "Unable to read setting (pathLaunchpadDir): " + e.toString());
			return null;
		}

		launchpadDir = launchpadDir.trim();
		if (launchpadDir.isEmpty()) {
			MessageDialog.openError(null, "Error while reading setting",
					"In Genymotion settings, Genymotion directory is not set.\n\n" +
					"Please, choose OK to set this preference.");
			return null;
		}

		// The existence check below tests the path with the macOS suffix already added.
		if (Utils.isMac()) {
			launchpadDir += File.separator + "Contents" + File.separator + "MacOS";
		}
		File dir = new File(launchpadDir);
		if (dir.exists() == false) {
			MessageDialog.openError(null, "Error reading setting",
					"In Genymotion settings, Genymotion directory is not valid. Please fix the value.");
			return null;
		}

		return launchpadDir;
	}

	/**
	 * Builds a stand-alone preference dialog, separate from the workbench preferences, that
	 * contains only these two pages.
	 */
	private void displaySetPreferenceLaunchpadDir() {
		IPreferencePage ixdelinPage = new MainPage();
		IPreferencePage genymotionPage = new GenymotionPage();
		ixdelinPage.setTitle("Ixdelin");
		genymotionPage.setTitle("Genymotion");

		// The Genymotion page is nested under the Ixdelin page and selected when the dialog
		// opens.
		PreferenceNode ixdelinNode = new PreferenceNode("node1", ixdelinPage);
		PreferenceNode genymotionNode = new PreferenceNode("node2", genymotionPage);

		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(ixdelinNode);
		manager.addTo(ixdelinNode.getId(), genymotionNode);

		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setSelectedNode(genymotionNode.getId());
		// Giving the dialog the plugin's preference store makes the pages edit the same store that
		// getLaunchpadDirFromPrefs reads.
		dialog.setPreferenceStore(GenymotionPlugin.getDefault().getPreferenceStore());
		dialog.create();
		// A JFace dialog blocks on open by default, so this returns only once the dialog is
		// closed.
		dialog.open();
	}

	/**
	 * Queues a label reset on the UI thread. Any delay is slept on the UI thread itself, and with
	 * 0 the reset happens as soon as the runnable runs.
	 */
	private void resetBottomLabel(final int delay) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {}
				bottomLabel.setText("Ready. Please select a virtual device before doing any action.");
				// Packing resizes the label to fit the longer ready message.
				bottomLabel.pack();
			}
		});
	}
}
