/*
 * Tells the rule scanner that any character Java treats as whitespace, such as space, tab or line
 * break, separates tokens.
 */
package com.zenlabex.exi.editor;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * 空白の判定
 */
public class XMLWhitespaceDetector implements IWhitespaceDetector {
	public boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}
}
