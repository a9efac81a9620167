/*
 * Sets up the source viewer's syntax coloring: a single DefaultDamagerRepairer wrapping an
 * XMLTagScanner is registered as both damager and repairer for the default content type, so every
 * changed region is rescanned and restyled by that scanner.
 */
package com.zenlabex.exi.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * XMLの表示構成
 */
public class XMLConfiguration extends SourceViewerConfiguration {
	//Color
	private ColorManager colorManager;

	/**
	 * コンストラクタ
	 */
	public XMLConfiguration(ColorManager colorManager) {
		this.colorManager = colorManager;
	}

	/**
	 * タグスキャナによる色付け
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// A new scanner is built on each call, but each one takes its colors from the single
		// ColorManager passed to the constructor, which owns and frees them.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new XMLTagScanner(colorManager));
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}
}
