/*
 * Shows one label spanning every column of a preference page's grid; the load, default and store
 * hooks are empty, so it never reads or writes the preference store.
 */
package com.ixdelin.genymotion.ide.eclipse.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A field editor that only shows its text and stores nothing.
 */
public class LabelFieldEditor extends FieldEditor {

	public LabelFieldEditor(String text, Composite parent) {
		// Every instance shares this fixed name, which the empty store hooks never use.
		super("label", text, parent);
	}

	/**
	 * Relies on the GridData set in doFillIntoGrid and only widens the span when the page's column
	 * count changes.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// Fills horizontally and takes all numColumns columns of a single row.
		getLabelControl(parent).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, numColumns, 1));
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	@Override
	protected void doLoad() {
	}

	@Override
	protected void doLoadDefault() {
	}

	@Override
	protected void doStore() {
	}
}
