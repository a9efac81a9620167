package com.zenlabex.exi.editor.preference;

import com.zenlabex.exi.editor.Activator;
import com.zenlabex.exi.editor.Resources;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences
 * dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we can use the
 * field support built into JFace that allows us to create a page that is
 * small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference
 * store that belongs to the main plug-in class. That way, preferences can be
 * accessed directly via the preference store.
 */
public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public PreferencePage()
	{
		super(FieldEditorPreferencePage.GRID);
		// The field editors load and save through this store, so it must be set before
		// createFieldEditors runs.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Resources.get("PreferencePage.1"));
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	public void createFieldEditors()
	{
		// combo box for coding-mode of exi encoder.
		ComboFieldEditor codingMode =
			new ComboFieldEditor(Activator.CODING_MODE_N,
				Resources.get("PreferencePage.2"),
				Activator.CODING_MODE_NV, getFieldEditorParent());
		// Registering the editor lets the page load, apply and restore defaults for the
		// "CodingMode" key. The choices come from Activator.CODING_MODE_NV as label and value
		// pairs.
		addField(codingMode);
	}

	public void init(IWorkbench workbench)
	{
	}
}
