package com.zenlabex.exi.editor;

import org.eclipse.swt.graphics.RGB;

/**
 * 色の定数
 */
public interface IXMLColorConstants {
	//文字列（属性値）
	RGB STRING = new RGB(0, 128, 0);
}
