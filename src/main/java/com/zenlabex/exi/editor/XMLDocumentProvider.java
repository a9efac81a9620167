/*
 * Adjusts the file-based document provider for an editor whose file holds EXI while its document
 * holds XML. Modification stamps are pinned so disk writes never count as external changes, saves
 * always overwrite, and a FileStoreEditorInput gets an empty document that stays writable.
 */
package com.zenlabex.exi.editor;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * ドキュメントプロバイダ
 * ファイルにはドキュメントのXMLではなくEXIが書き戻されるため、ファイルの変更を
 * ドキュメントの外部変更として扱わない
 * ワークスペース外のファイル（FileStoreEditorInput）は空のドキュメントで開き、
 * 内容の設定とEXIでの保存はEXIEditorに任せる
 */
public class XMLDocumentProvider extends FileDocumentProvider {
	/**
	 * 変更の検知に使うスタンプを固定し、EXIの書き戻し後にドキュメントを読み直したり
	 * 置き換えの確認を求めたりしない
	 */
	protected long computeModificationStamp(IResource resource) {
		return IResource.NULL_STAMP;
	}

	/**
	 * EXIの書き戻しでワークスペースと同期していないファイルにも、確認なしに保存する
	 */
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document,
	    boolean overwrite) throws CoreException {
		// The caller's overwrite flag is ignored and true is passed, so the superclass never stops
		// a save on its out-of-sync check.
		super.doSaveDocument(monitor, element, document, true);
	}

	protected IDocument createDocument(Object element) throws CoreException {
		// Any other input is read by the superclass as usual.
		return element instanceof FileStoreEditorInput ? createEmptyDocument() : super.createDocument(element);
	}

	public boolean isModifiable(Object element) {
		// A FileStoreEditorInput is forced writable and not read-only; any other input keeps the
		// state the superclass reports.
		return element instanceof FileStoreEditorInput || super.isModifiable(element);
	}

	public boolean isReadOnly(Object element) {
		return !(element instanceof FileStoreEditorInput) && super.isReadOnly(element);
	}
}
