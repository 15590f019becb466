package com.ixdelin.genymotion.ide.eclipse.preferences;

import java.io.File;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Picks the Genymotion application on macOS: a file, or an application bundle, which is a folder.
 */
public class GenymotionFileFieldEditor extends FileFieldEditor {

	public GenymotionFileFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	protected boolean checkState() {
		if (new File(getStringValue().trim()).isDirectory()) {
			clearErrorMessage();
			return true;
		}
		return super.checkState();
	}
}
