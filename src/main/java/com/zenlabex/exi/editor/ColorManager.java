/*
 * Caches one SWT Color per RGB value so every caller asking for the same RGB gets the same Color,
 * and frees them all together in dispose(); a later getColor call simply creates a fresh one.
 */
package com.zenlabex.exi.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * 色の管理
 */
public class ColorManager {
	//RGBごとに作成した色
	private Map<RGB, Color> colors = new HashMap<RGB, Color>();

	/**
	 * 色の取得（初回のみ作成）
	 */
	public Color getColor(RGB rgb) {
		// computeIfAbsent runs new Color(rgb) only for an RGB not yet in the map; since RGB
		// compares by its components, two equal RGB objects share one entry.
		return colors.computeIfAbsent(rgb, Color::new);
	}

	/**
	 * 作成した色の解放
	 */
	public void dispose() {
		// Each Color holds a native resource, so every one is disposed before the map is emptied.
		colors.values().forEach(Color::dispose);
		colors.clear();
	}
}
