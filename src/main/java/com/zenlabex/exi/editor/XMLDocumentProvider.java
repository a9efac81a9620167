package com.zenlabex.exi.editor;

import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * ドキュメントプロバイダ
 */
public class XMLDocumentProvider extends FileDocumentProvider {
}
