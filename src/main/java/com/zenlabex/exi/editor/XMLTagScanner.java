package com.zenlabex.exi.editor;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

/**
 * タグスキャナ
 */
public class XMLTagScanner extends RuleBasedScanner {
	/**
	 * コンストラクタ
	 */
	public XMLTagScanner(ColorManager manager) {
		//String color
		IToken string = new Token(new TextAttribute(manager.getColor(IXMLColorConstants.STRING)));
		//ルール
		setRules(new IRule[] {
		    new SingleLineRule("\"", "\"", string, '\\'), //$NON-NLS-1$ //$NON-NLS-2$
		    new SingleLineRule("'", "'", string, '\\'), //$NON-NLS-1$ //$NON-NLS-2$
		    new WhitespaceRule(new XMLWhitespaceDetector()) });
	}
}
