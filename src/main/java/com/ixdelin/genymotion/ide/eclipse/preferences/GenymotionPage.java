package com.ixdelin.genymotion.ide.eclipse.preferences;

import com.ixdelin.genymotion.ide.eclipse.GenymotionPlugin;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GenymotionPage extends FieldEditorPreferencePage
		implements
			IWorkbenchPreferencePage {

	public GenymotionPage() {
		super(FieldEditorPreferencePage.GRID);
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	@Override
	protected void createFieldEditors() {
		// Lowercased so the "mac" check matches names such as "Mac OS X".
		String os = System.getProperty("os.name").toLowerCase();

		// Both branches bind the same key, so on macOS the stored path names the application
		// picked as a file, elsewhere the installation directory.
		if (os.indexOf("mac") >= 0) {
			GenymotionFileFieldEditor fileField = new GenymotionFileFieldEditor(IPreferenceConstants.PATH_LAUNCHPAD_DIR_PREFERENCE,
					"&Genymotion application:", getFieldEditorParent());
			addField(fileField);
		} else {
			DirectoryFieldEditor directoryField = new DirectoryFieldEditor(IPreferenceConstants.PATH_LAUNCHPAD_DIR_PREFERENCE,
					"&Genymotion directory:", getFieldEditorParent());
			addField(directoryField);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		// The field editors load and save through this store, so the path lives in the plugin's
		// own preferences.
		setPreferenceStore(GenymotionPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		return super.performOk();
	}

}
