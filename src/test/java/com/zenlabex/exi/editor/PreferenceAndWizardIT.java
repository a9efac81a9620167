/*
 * Integration tests that open the preference page and the new-file wizard in non-blocking dialogs,
 * reach their widgets by walking the SWT control tree, and drive them by firing Selection events
 * as a click would. find is also used by EXIEditorIT to press the Save As dialog's OK button.
 */
package com.zenlabex.exi.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.exi.CodingMode;
import com.zenlabex.exi.editor.wizards.NewFilePage;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * The preference page and the new EXI file wizard, as plugin.xml registers them.
 */
public class PreferenceAndWizardIT {
	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** The first control of the given type under the parent, or null. */
	static <T extends Control> T find(Composite parent, Class<T> type, Object data) {
		// Depth-first search in child order: a child is tested before its own descendants, so the
		// first match in that order wins.
		for (Control child : parent.getChildren()) {
			// JFace dialog buttons store their ID as an Integer in their widget data, so passing
			// an int constant such as OK_ID autoboxes and equals matches it; null data matches any
			// control of the type.
			if (type.isInstance(child) && (data == null || data.equals(child.getData()))) {
				return type.cast(child);
			}
			// Children of a composite that did not match are still searched.
			T found = child instanceof Composite ? find((Composite) child, type, data) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void codingModeIsStoredOnOk() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(),
		    "com.zenlabex.exi.editor.preference.PreferencePage", null, null);
		// Not blocking lets open return at once so the test can drive the dialog on the same UI
		// thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo combo = find(dialog.getShell(), Combo.class, null);
		// The combo starts on the label at CODING_MODE_NV[0][0].
		assertEquals(Activator.CODING_MODE_NV[0][0], combo.getItem(combo.getSelectionIndex()));
		// SWT's select sends no event, so the Selection event is fired by hand; index 3 is
		// expected to store PRE_COMPRESSION.
		combo.select(3);
		combo.notifyListeners(SWT.Selection, null);
		find(dialog.getShell(), Button.class, IDialogConstants.OK_ID).notifyListeners(SWT.Selection, null);
		try {
			assertEquals(CodingMode.PRE_COMPRESSION.toString(),
			    Activator.getDefault().getPreferenceStore().getString(Activator.CODING_MODE_N));
		} finally {
			// Reset in finally so a failed assertion still leaves the default for other tests.
			Activator.getDefault().getPreferenceStore().setToDefault(Activator.CODING_MODE_N);
		}
	}

	@Test
	public void wizardCreatesOnlyExiFiles() throws Exception {
		IProject project = EXIEditorIT.project();
		// Looking the wizard up by ID in the registry goes through its registration instead of
		// constructing it directly.
		IWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
		    .findWizard("com.zenlabex.exi.editor.wizards.NewFileWizard").createWizard();
		((INewWizard) wizard).init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(shell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		NewFilePage page = (NewFilePage) wizard.getPages()[0];
		// With the project selected, the page defaults to the project as container and tmp.exi as
		// the file name.
		assertEquals(project.getFullPath().append("tmp.exi"), page.getContainerFullPath().append(page.getFileName()));
		page.setFileName("new.txt");
		// A name without the .exi extension leaves the page incomplete and shows NewFilePage.3.
		assertFalse(page.isPageComplete());
		assertEquals(Resources.get("NewFilePage.3"), page.getMessage());
		page.setFileName("new.exi");
		// True means the page's createNewFile returned a file.
		assertTrue(wizard.performFinish());
		dialog.close();
		assertTrue(project.getFile("new.exi").exists());
	}
}
