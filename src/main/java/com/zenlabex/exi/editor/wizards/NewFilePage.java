/*
 * A new-file wizard page, prefilled with the name "tmp.exi", that keeps the base page's checks and
 * also rejects names not ending in ".exi".
 */
package com.zenlabex.exi.editor.wizards;

import com.zenlabex.exi.editor.Resources;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class NewFilePage extends WizardNewFileCreationPage
{
	public NewFilePage(IStructuredSelection selection)
	{
		super(Resources.get("NewFilePage.0"), selection);

		setTitle(Resources.get("NewFilePage.1"));
		setDescription(Resources.get("NewFilePage.2"));
		setFileName("tmp.exi");
	}

	protected boolean validatePage()
	{
		boolean validated = super.validatePage();

		// Checked only after the base checks pass, so their messages stay; "data.xml" fails here
		// with an error.
		if (validated && !getFileName().endsWith(".exi"))
		{
			setMessage(Resources.get("NewFilePage.3"), IMessageProvider.ERROR);
			return false;
		}

		return validated;
	}
}
