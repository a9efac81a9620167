package com.zenlabex.exi.editor;

import com.siemens.ct.exi.CodingMode;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zenlabex.exi.editor"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	//定数の定義
	public static final String CODING_MODE_N = "CodingMode";
	/**
	 * Row 0 is the "not specified" choice with an empty value. Rows 1 to 4 hold CodingMode names
	 * that CodingMode.valueOf can parse. EXIEditor tries rows 1 to 4 in this order and gives up
	 * after index 4, so adding or reordering rows changes decoding.
	 */
	public static final String[][] CODING_MODE_NV = {
		{Resources.get("Activator.1"),""}, //指定しない
		{Resources.get("Activator.2"),CodingMode.BIT_PACKED.toString()},//ビット充てん方式
		{Resources.get("Activator.3"),CodingMode.BYTE_PACKED.toString()},//バイト充てん方式
		{Resources.get("Activator.4"),CodingMode.PRE_COMPRESSION.toString()},//事前圧縮方式
		{Resources.get("Activator.5"),CodingMode.COMPRESSION.toString()},//圧縮処理方式
	};

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null until start has run. EXIEditor calls getDefault().getLog() in a
		// field initializer, so an editor can only be built while the plug-in is started.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// From here on getDefault returns null again.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
