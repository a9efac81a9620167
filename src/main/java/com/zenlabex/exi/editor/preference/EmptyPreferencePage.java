package com.zenlabex.exi.editor.preference;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Dummy page for a node in the Preferences dialog which should not have a
 * preference page.
 */
public class EmptyPreferencePage extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage
{
	public EmptyPreferencePage()
	{
		// GRID layout lays out field editors in columns, though none are ever added to this page.
		super(FieldEditorPreferencePage.GRID);
		setDescription("Expand the tree to edit preferences for a specific feature.");
	}

	/**
	 * Adds no field editors, so the page shows only its description.
	 */
	public void createFieldEditors()
	{
	}

	public void init(IWorkbench workBench)
	{
	}
}
