/*
 * Stream helpers that read an input stream to its end, either into a byte array or copied straight
 * into an output stream; neither method closes the streams it is given.
 */
package com.zenlabex.exi.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ストリームの共通処理
 */
public class Util {
	/**
	 * 入力ストリームを最後まで読んでバイト配列にする
	 */
	public byte[] inputStreamToByteArray(InputStream input) throws IOException {
		return input.readAllBytes();
	}

	/**
	 * 入力ストリームを最後まで出力ストリームへ書き出す
	 */
	public void inputStreamToOutputStream(InputStream input, OutputStream output) throws IOException {
		input.transferTo(output);
	}
}
