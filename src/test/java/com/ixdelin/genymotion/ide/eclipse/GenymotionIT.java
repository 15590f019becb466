/*
 * Integration tests that run the plug-in's manager command inside a live workbench and inspect its
 * dialogs, table and buttons. Each device is a file of key=value lines under HOME/devices; tests
 * write or delete these files, then wait for the UI to follow. execute runs the command while a
 * repeating display timer answers every dialog it opens, and waitFor pumps the SWT event loop
 * until a condition holds or ten seconds pass. The numbered tests depend on running in order,
 * because later ones assume the launchpad folder stored by the first.
 */
package com.ixdelin.genymotion.ide.eclipse;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdelin.genymotion.ide.eclipse.preferences.GenymotionFileFieldEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the plug-in's command in the workbench, on stubs/VBoxManage with a registry under VBOX_USER_HOME
 * (target/vbox, see pom.xml). Ordered: the engine stays initialized once the launchpad folder is set.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GenymotionIT {
	/**
	 * Paths.get throws at class load when VBOX_USER_HOME is unset, so no test runs.
	 */
	static final Path HOME = Paths.get(System.getenv("VBOX_USER_HOME"));
	static final Path REGISTRY = HOME.resolve("devices");
	/**
	 * Used both as the value typed into the preferences and as the folder the mac field test
	 * expects to be valid.
	 */
	static final String LAUNCHPAD = System.getProperty("stubs") + "/launchpad";
	final Display display = PlatformUI.getWorkbench().getDisplay();

	@Test
	@Order(1)
	public void j5PreferencesSetTheLaunchpadFolder() throws Exception {
		// A folder that does not exist yields an error dialog and then the preferences, where
		// execute types LAUNCHPAD.
		GenymotionPlugin.getDefault().getPreferenceStore().setValue("pathLaunchpadDir", "/no/such/folder");
		assertEquals(Arrays.asList("Error reading setting", "Preferences"), execute());
		// A blank value gives a differently worded error; after the preferences are answered no
		// manager opens, and LAUNCHPAD is the stored value.
		GenymotionPlugin.getDefault().getPreferenceStore().setValue("pathLaunchpadDir", " ");
		assertEquals(Arrays.asList("Error while reading setting", "Preferences"), execute());
		assertNull(manager());
		assertEquals(LAUNCHPAD, GenymotionPlugin.getDefault().getPreferenceStore().getString("pathLaunchpadDir"));
	}

	@Test
	@Order(2)
	public void j1j2j3j4ManagerListsRefreshesStartsAndCreatesDevices() throws Exception {
		// The lines after the state line become guest properties; Pixel sets neither the
		// Genymotion version nor the IP, so those two cells stay empty.
		device("Nexus 5", "state=poweroff", "android_version=4.4.4", "genymotion_version=2.3.1", "androvm_ip_management=127.0.0.5");
		device("Pixel", "state=running", "android_version=9.0");
		Shell shell = runManager();
		Table table = (Table) controls(shell, Table.class).get(0);
		waitFor(() -> table.getItemCount() == 2);
		assertEquals("Nexus 5|4.4.4|2.3.1|127.0.0.5|Off", row(table, 0));
		assertEquals("Pixel|9.0|||On", row(table, 1));

		// A device added while the manager is open shows up only after Refresh.
		device("Tablet", "state=poweroff");
		press(shell, "Refresh");
		waitFor(() -> table.getItemCount() == 3);

		Button start = button(shell, "Start...");
		// Start is disabled for a running device and enabled for a stopped one.
		select(table, 1);
		assertFalse(start.isEnabled());
		select(table, 0);
		assertTrue(start.isEnabled());
		press(shell, "Start...");
		// Starting rewrites the Nexus 5 file to running; the row turns On only after another
		// Refresh, and Start is then disabled for it.
		waitFor(() -> read(REGISTRY.resolve("Nexus 5")).contains("state=running"));
		press(shell, "Refresh");
		waitFor(() -> row(table, 0).endsWith("|On"));
		select(table, 0);
		assertFalse(start.isEnabled());

		press(shell, "New...");
		// New... leads to a wizard-args file holding the arguments one per line; the check fixes
		// their order and the bundle's version.
		waitFor(() -> Files.exists(HOME.resolve("wizard-args")));
		String version = GenymotionPlugin.getDefault().getBundle().getVersion().toString();
		assertTrue(read(HOME.resolve("wizard-args")).startsWith("--open-wizard\n--from-plugin=" + version + "\n--ide\n"));
		shell.close();
	}

	@Test
	@Order(3)
	public void refreshKeepsTheRowsWhenVBoxManageFails() throws Exception {
		device("Nexus 5", "state=poweroff");
		Shell shell = runManager();
		Table table = (Table) controls(shell, Table.class).get(0);
		waitFor(() -> row(table, 0).startsWith("Nexus 5|"));
		// Reverse order puts each child path before its folder, so files go first and the folders
		// can then be deleted, making the next listing fail.
		Files.walk(REGISTRY).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		press(shell, "Refresh");
		waitFor(() -> GenymotionPlugin.findConsole().getDocument().get().contains("[Error] Genymotion plugin has been unable"));
		// A failed refresh logs an error to the console but keeps the earlier rows, and Start
		// still follows the stopped device.
		assertTrue(row(table, 0).startsWith("Nexus 5|"));
		select(table, 0);
		assertTrue(button(shell, "Start...").isEnabled());
		shell.close();
		// the list can't be read: the placeholder row has no device behind it
		Shell again = runManager();
		waitFor(() -> controls(again, Label.class).stream().anyMatch(l -> ((Label) l).getText().startsWith("Ready.")));
		select((Table) controls(again, Table.class).get(0), 0);
		assertFalse(button(again, "Start...").isEnabled());
		again.close();
	}

	@Test
	@Order(4)
	public void j6HandlerStepsReachTheConsoleAndTheLogFile() throws Exception {
		// Each step must be in the log file in the user's home folder and must also reach the
		// plug-in's console.
		String log = read(Paths.get(System.getProperty("user.home"), ".genymotion-eclipse.log"));
		for (String step : new String[] { "Loading Genymotion library\n", "[INFO] device number 0: [Nexus 5]" }) {
			assertTrue(log.contains(step), step);
			waitFor(() -> GenymotionPlugin.findConsole().getDocument().get().contains(step));
		}
	}

	@Test
	public void macApplicationFieldTakesTheApplicationFolder() {
		Shell shell = new Shell(display);
		// A folder passes the directory check; a path that does not exist falls through to
		// FileFieldEditor's own check and is invalid.
		GenymotionFileFieldEditor field = new GenymotionFileFieldEditor("pathLaunchpadDir", "", shell);
		field.setStringValue(LAUNCHPAD);
		assertTrue(field.isValid());
		field.setStringValue(LAUNCHPAD + "/none");
		assertFalse(field.isValid());
		shell.dispose();
	}

	/**
	 * The file name is the device name; its lines are written as given, replacing any earlier file
	 * for that device.
	 */
	static void device(String name, String... lines) throws Exception {
		Files.createDirectories(REGISTRY);
		Files.write(REGISTRY.resolve(name), Arrays.asList(lines));
	}

	/**
	 * Any read failure, a missing file included, gives an empty string, so waitFor conditions
	 * simply stay false.
	 */
	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs the command, closing each dialog it opens (typing the launchpad folder into the preferences); returns their titles. */
	List<String> execute() throws Exception {
		List<String> titles = new ArrayList<>();
		// Re-arms itself every 100 ms, so each dialog is answered while executeCommand blocks in
		// that dialog's modal event loop.
		Runnable answer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only visible dialog shells are handled; other shells, such as the workbench
					// window, are left alone.
					if (shell.isVisible() && shell.getData() instanceof Dialog) {
						titles.add(shell.getText());
						if (shell.getData() instanceof PreferenceDialog) {
							// The first editable text is taken as the launchpad field; a Selection
							// event on the default button then acts as pressing it.
							controls(shell, Text.class).stream().map(t -> (Text) t).filter(Text::getEditable).findFirst().get().setText(LAUNCHPAD);
							shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						} else {
							shell.close();
						}
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answer);
		try {
			// executeCommand returns the handler's result, expected here to be null.
			assertNull(PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.ixdelin.genymotion.ide.eclipse.manager", null));
		} finally {
			// A delay of -1 cancels the pending timer even when the command throws, so the
			// answerer cannot act during later tests.
			display.timerExec(-1, answer);
		}
		return titles;
	}

	Shell manager() {
		return Arrays.stream(display.getShells()).filter(s -> "Genymotion Virtual Devices Manager".equals(s.getText()))
				.findFirst().orElse(null);
	}

	Shell runManager() throws Exception {
		// With a valid launchpad folder the command must open no dialog; the manager shell is then
		// found by its title.
		assertEquals(Arrays.asList(), execute());
		return manager();
	}

	/**
	 * Depth-first over all descendants, each parent listed before its children.
	 */
	static List<Control> controls(Composite parent, Class<?> type) {
		List<Control> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Composite) {
				found.addAll(controls((Composite) child, type));
			}
		}
		return found;
	}

	static Button button(Shell shell, String text) {
		// get() throws when no button has exactly this text, which fails the test.
		return (Button) controls(shell, Button.class).stream().filter(b -> text.equals(((Button) b).getText())).findFirst().get();
	}

	static void press(Shell shell, String text) {
		button(shell, text).notifyListeners(SWT.Selection, new Event());
	}

	static void select(Table table, int index) {
		// setSelection fires no event, so Selection is sent by hand to make the manager update its
		// buttons.
		table.setSelection(index);
		table.notifyListeners(SWT.Selection, new Event());
	}

	static String row(Table table, int index) {
		String[] cells = new String[5];
		for (int i = 0; i < 5; i++) {
			cells[i] = table.getItem(index).getText(i);
		}
		return String.join("|", cells);
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10,000 ms, dispatching pending UI events between checks,
		// since the test runs on the display thread and nothing else would process them.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			while (display.readAndDispatch()) {
			}
		}
	}
}
