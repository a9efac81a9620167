/*
 * Wizard that keeps the workbench selection handed to init, builds its only page from it in
 * addPages, and finishes only when that page creates a file, so init must run before addPages.
 */
package com.zenlabex.exi.editor.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * EXIファイル新規作成ウィザード
 */
public class NewFileWizard extends Wizard implements INewWizard
{
	private IStructuredSelection selection;

	private NewFilePage page;

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.selection = selection;
	}

	public void addPages()
	{
		page = new NewFilePage(selection);
		addPage(page);
	}

	public boolean performFinish()
	{
		// A null result makes performFinish return false, which keeps the wizard open.
		return page.createNewFile() != null;
	}
}
