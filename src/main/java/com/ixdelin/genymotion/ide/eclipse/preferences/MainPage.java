package com.ixdelin.genymotion.ide.eclipse.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Top-level page whose only content is a hint sending users to the pages beneath it.
 */
public class MainPage extends FieldEditorPreferencePage
		implements
			IWorkbenchPreferencePage {

	public MainPage() {
		super(FieldEditorPreferencePage.GRID);
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	@Override
	protected void createFieldEditors() {
		LabelFieldEditor labelFieldEditor = new LabelFieldEditor(
				"Expand the tree to edit preferences for a specific feature.",
				getFieldEditorParent());
		addField(labelFieldEditor);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
	}
}
