/*
 * Shows an EXI file as indented XML in a text editor while keeping the file on disk in EXI form.
 * On opening, createPartControl reads the file bytes into backup and tries each coding mode in
 * CODING_MODE_NV order until one decodes. It puts the XML into the document, lets the text editor
 * write it, and then flush writes the EXI bytes back. On save, doSave writes the XML, then save()
 * encodes it, writes the EXI and replaces backup; if that fails, flush restores backup. An
 * optional ".schema" properties file in the same folder maps each file name to an XSD that encode
 * and decode use as grammars.
 */
package com.zenlabex.exi.editor;

import com.siemens.ct.exi.CodingMode;
import com.siemens.ct.exi.EXIFactory;
import com.siemens.ct.exi.GrammarFactory;
import com.siemens.ct.exi.api.sax.EXIResult;
import com.siemens.ct.exi.api.sax.EXISource;
import com.siemens.ct.exi.helpers.DefaultEXIFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XMLエディタ
 */
public class EXIEditor extends TextEditor {

	//ロガー
	private ILog logger = Activator.getDefault().getLog();

	//Color
	private ColorManager colorManager;

	//Transformer
	private Transformer transformer;

	//エディタの入力
	private IEditorInput input = null;

	//エディタの入力をファイルとしたもの
	private IFile iFile = null;

	//エディタの入力をI/Oのファイルとしたもの
	private File ioFile = null;

	//入出力データの文字コード
	private String encoding = "UTF-8";

	//EXIエンコーディング構成
	private EXIFactory exiFactory = null;

	//EXIエンコーディングモード保持用
	private CodingMode save_mode = null;

	//オリジナルのexiのバックアップ保持用
	private byte[] backup;

	//保存されたかどうかの稼動フラグ
	private boolean saved = false;

	//プロパティ（スキーマファイル名保存用）
	private Properties property = null;

	/**
	 * ログ出力用ファイル名（拡張子を除く）
	 */
	private String _fileName = null;

	/**
	 * コンストラクタ
	 */
	public EXIEditor() {
		//変数の初期化
		colorManager = new ColorManager();
		// colorManager is handed to the configuration here and released in dispose.
		setSourceViewerConfiguration(new XMLConfiguration(colorManager));
		setDocumentProvider(new XMLDocumentProvider());

		// The same Properties object is reloaded on open and on every save; loadFromXML adds
		// entries to what it holds and does not clear it, so keys from earlier loads stay.
		property = new Properties();
		try {
			//トランスフォーム構成の作成
			transformer = TransformerFactory.newInstance().newTransformer();
			// Indenting makes the decoded XML come out across many lines, which keeps it readable
			// for editing.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			//EXIエンコーディング構成の作成
			exiFactory = DefaultEXIFactory.newInstance();
		} catch (Throwable e) {
			//ステータスを作成
			IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
			    Resources.get("EXIEditor.1"), e);
			//エラーダイアログ表示
			ErrorDialog.openError(getSite().getWorkbenchWindow().getShell(), null, null, status);
			//ロガーへのログ出力
			logger.log(status);
		}
	}

	/**
	 * 後処理
	 * エディタの解放に呼び出される
	 */
	public void dispose() {
		//Color
		colorManager.dispose();
		//親にあげる
		super.dispose();
		//保存時は元のexiに戻さない
		if (!isDirty() && !saved) {
			//バックアップの書き戻し
			flush();
		}
	}

	/**
	 * 実行処理
	 * エディタの初期化に呼び出される
	 */
	public void createPartControl(Composite parent) {
		//親にあげる
		super.createPartControl(parent);

		//エディタの入力を取得
		input = getEditorInput();

		//変数の初期化
		String fileName = null;
		boolean isReadOnly = false;
		FileInputStream _exi = null;
		ByteArrayInputStream exi = null;
		ByteArrayOutputStream xml = null;
		File dir = null;
		File propertyFile = null;
		String xsd = null;

		try {

			// Workspace files give an IFile whose raw location is the disk file. Other inputs that
			// adapt to IPathEditorInput, such as files outside the workspace, give a path. Any
			// other input is logged and rejected through the outer catch.
			if (input instanceof IFileEditorInput) {
				//ファイルを取得
				iFile = ((IFileEditorInput)input).getFile();
				//ioFileを取得
				ioFile = iFile.getRawLocation().toFile();
				//ファイル名を取得
				fileName = iFile.getName();
				//読み取り専用フラグの設定
				isReadOnly = iFile.isReadOnly();
			} else if (Adapters.adapt(input, IPathEditorInput.class) != null) {
				//IPathEditorInputへ変換（ワークスペース外のファイルのIURIEditorInputを含む）
				IPathEditorInput pathEditorInput = Adapters.adapt(input, IPathEditorInput.class);
				//pathを取得
				IPath path = pathEditorInput.getPath();
				//ioFileを取得
				ioFile = path.toFile();
				//ファイル名を取得
				fileName = ioFile.getName();
				//読み取り専用フラグの設定
				isReadOnly = !ioFile.canWrite();
			} else {
				//ステータスを作成
				IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
				    Resources.get("EXIEditor.2"));
				//ロガーへのログ出力
				logger.log(status);
				//例外のスロー
				throw new Exception(Resources.get("EXIEditor.2")); //$NON-NLS-1$
			}
			// Read-only inputs get a "[Read-Only]" marker in the tab title.
			if (fileName != null) {
				//パートの名前を設定
				setPartName(fileName + (isReadOnly ? "[Read-Only]" : "")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			//格納フォルダを取得
			dir = ioFile.getParentFile();
			//スキーマファイル(XSD)の参照設定
			propertyFile = new File(dir.getAbsolutePath() + File.separator + ".schema");
			//現在のフォルダにスキーマファイルが存在するかチェック
			for (String propertyFileName : dir.list()) {
				// ".schema" is a Properties XML file keyed by the EXI file's name, with an XSD
				// path as the value. A listed XSD that does not exist aborts opening. An existing
				// one is turned into a file URI for GrammarFactory.
				if (".schema".equals(propertyFileName)) {
					//スキーマファイルのロード
					property.loadFromXML(new FileInputStream(propertyFile));
					//入力ファイルのスキーマファイルを取得
					xsd = property.getProperty(ioFile.getName());
					//スキーマファイルの実体チェック
					if (xsd != null) {
						//ファイルの取得
						File xsdFile = new File(xsd);
						//ファイルの存在チェック
						if (!xsdFile.exists()) {
							//例外スロー
							throw new Exception(Resources.get("EXIEditor.3"));
						}
						//スキーマファイルの格納パスの漢字コード変換
						xsd = xsdFile.toURI().toString();
					}
					break;
				}
			}

			//元のexiファイルのデータをバックアップ用に保持
			_exi = new FileInputStream(ioFile);
			// backup keeps the file's EXI bytes, from here and from each save. After the decoded XML
			// is saved into the file through the text editor, flush writes these bytes back, so the
			// file on disk stays EXI while the editor shows XML.
			backup = new Util().inputStreamToByteArray(_exi);
			//バックアップデータのメモリ展開(処理速度の向上の為に)
			exi = new ByteArrayInputStream(backup);
			// Collects the decoded XML bytes, which become the document text once decoding
			// succeeds.
			xml = new ByteArrayOutputStream();

			//エンコードモードで複合化
			String[][] codingModes = Activator.CODING_MODE_NV;//[[Activator.1,""],[Activator.2,Activator.BIT_PACKED],....
			String codingMode = null;
			// The last four characters are cut off, so "data.exi" becomes "data". This base name
			// fills {2} in the log messages. A name shorter than four characters makes substring
			// throw, which lands in the outer catch.
			_fileName = ioFile.getName();
			//拡張子(4文字)を除く
			_fileName = _fileName.substring(0, _fileName.length() - 4);

			// Index 0 is the "not specified" entry, so trying starts at 1: bit-packed,
			// byte-packed, pre-compression, then compression. save_mode keeps the first mode that
			// decodes, and save() reuses it unless the preference names another mode. A failure at
			// index 4, the last entry, ends opening with an error.
			for (int i = 1; i < codingModes.length; i++) {
				//コーディングモード取得
				codingMode = codingModes[i][1];
				//コーディングモードの設定
				save_mode = CodingMode.valueOf(codingMode);
				// Each mode gets its own try, so a failed decode only moves on to the next mode.
				try {
					//復号化
					decode(exi, xml, save_mode, xsd);

					// Fills the message pattern: {0} the file name, {1} the mode name, {2} the
					// base name.
					String[] args ={ioFile.getName(), codingMode, _fileName};
					//ログ出力
					if (xsd != null) {
						MessageFormat format = new MessageFormat(Resources.get("EXIEditor.4"));//use xsd
						IStatus status = new Status(IStatus.INFO, Activator.PLUGIN_ID,
						    format.format(args));
						logger.log(status);
					} else {
						MessageFormat format = new MessageFormat(Resources.get("EXIEditor.5"));//normal
						IStatus status = new Status(IStatus.INFO, Activator.PLUGIN_ID,
						    format.format(args));
						logger.log(status);
					}
					// Stops at the first mode that decodes without an exception.
					break;
				} catch (Exception e) {
					//最後のモードまで行って駄目なら却下
					if (i == 4) {
						//コーディングモードの設定
						save_mode = null;
						//例外スロー
						throw new Exception(Resources.get("EXIEditor.6"));
					}

					//バックアップデータをリフレッシュ
					exi.reset();
					// With exi.reset above, the byte-array stream rewinds to its start because no
					// mark was set. Resetting xml throws away partial output from the failed
					// attempt, so the next mode starts from empty output.
					xml.reset();
				}
			}

			//ドキュメントの取得
			IDocument document = getDocumentProvider().getDocument(input);
			//ドキュメントの設定
			document.set(xml.toString(encoding));
			//親にあげる
			super.doSave(getProgressMonitor());
			//更新を行う
			updateStatusFields();

			//exiのバックアップデータの書き戻し
			flush();

		} catch (Exception e) {
			//ステータスを作成
			IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
			    Resources.get("EXIEditor.7"), e);
			//エラーダイアログ表示
			ErrorDialog.openError(getSite().getWorkbenchWindow().getShell(), null, null, status);
			//ロガーへのログ出力
			logger.log(status);
		} finally {
			// Closing byte-array streams has no effect; this try only catches the checked
			// exception.
			try {
				//リソースの解放
				if (exi != null) {
					exi.close();
				}
				if (xml != null) {
					xml.close();
				}
			} catch (Exception e) {
				//ステータスを作成
				IStatus status = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
				    Resources.get("EXIEditor.8"), e);
				//ロガーへのログ出力
				logger.log(status);
			}
		}
	}

	/**
	 * 別名保存を許可する
	 */
	public boolean isSaveAsAllowed() {
		// Save As is allowed because performSaveAs encodes the new file as EXI too.
		return true;
	}

	/**
	 * 別名保存処理
	 * 新しいファイルにもEXIで保存する
	 */
	protected void performSaveAs(IProgressMonitor progressMonitor) {
		//別名保存前のドキュメントを取得
		IDocument document = getDocumentProvider().getDocument(input);
		//親にあげる（XMLのまま保存され、入力が新しいファイルになる）
		super.performSaveAs(progressMonitor);
		//キャンセル時は入力が変わらない
		if (getEditorInput() != input) {
			//エディタの入力とI/Oのファイルを新しいファイルにする
			input = getEditorInput();
			// The new input is adapted to IPathEditorInput to find its disk file. The old
			// document's text is then copied into the new document and saved through doSave, which
			// turns the new file into EXI.
			ioFile = Adapters.adapt(input, IPathEditorInput.class).getPath().toFile();
			//XMLを新しいドキュメントに設定してEXIで保存
			getDocumentProvider().getDocument(input).set(document.get());
			doSave(getProgressMonitor());
		}
	}

	/**
	 * 保存処理
	 */
	public void doSave(IProgressMonitor progressMonitor) {
		// super.doSave first writes the XML text to the file. save() then overwrites it with the
		// encoded EXI bytes, or with the backup when encoding fails.
		super.doSave(progressMonitor);
		// Runs after the XML is written, so the file holds XML only until save() rewrites it.
		save();
	}

	/**
	 * EXI形式での保存処理
	 */
	private void save() {
		//ドキュメントの取得
		IDocument document = getDocumentProvider().getDocument(input);

		//変数の初期化
		BufferedInputStream xml = null;
		ByteArrayOutputStream _exi = null;
		FileOutputStream exi = null;
		// The plug-in's preference store holds the coding mode chosen for saving under
		// CODING_MODE_N.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		File dir = ioFile.getParentFile();
		// The same ".schema" lookup as on opening, done again so that edits to it since opening
		// are picked up.
		File propertyFile = new File(dir.getAbsolutePath() + File.separator + ".schema");
		String xsd = null;

		try {
			//現在のフォルダにスキーマファイルが存在するかチェック
			for (String propertyFileName : dir.list()) {
				// The path stored in ".schema" goes to the encoder as a URI, as when opening.
				if (".schema".equals(propertyFileName)) {
					//スキーマファイルのロード
					property.loadFromXML(new FileInputStream(propertyFile));
					//入力ファイルのスキーマファイルを取得
					xsd = property.getProperty(ioFile.getName());
					//スキーマファイルの格納パスの漢字コード変換
					if (xsd != null) {
						// Unlike opening, this does not check whether the XSD file exists.
						xsd = new File(xsd).toURI().toString();
					}
					break;
				}
			}

			//xmlデータの読み込み
			xml = new BufferedInputStream(new ByteArrayInputStream(document.get().getBytes(encoding)));
			// The EXI is encoded into memory first, so the file is only opened for writing after
			// encode returns.
			_exi = new ByteArrayOutputStream();
			//指定されたエンコードモードの取得
			String codingModeValue = store.getString(Activator.CODING_MODE_N);
			// A preference equal to the first entry's value, which means no mode was chosen, keeps
			// the mode found when opening. Any other value replaces it, e.g. "COMPRESSION" becomes
			// CodingMode.COMPRESSION. Text that names no mode makes valueOf throw, and the catch
			// restores backup.
			if (!Activator.CODING_MODE_NV[0][1].equals(codingModeValue)) {
				save_mode = CodingMode.valueOf(codingModeValue);
			}
			//0≒runで来た時の対策
			if (save_mode != null && !Activator.CODING_MODE_NV[0][1].equals(save_mode)) {
				//エンコード
				encode(xml, _exi, save_mode, xsd);
				//ファイルの出力先
				exi = new FileOutputStream(ioFile);
				//FileOutputStreamへ保存
				_exi.writeTo(exi);
				//書き戻し用のバックアップを保存したexiにする
				backup = _exi.toByteArray();

				// Same argument layout as the log messages written when opening.
				String[] args ={ioFile.getName(), save_mode.toString(), _fileName};
				//ログ出力
				if (xsd != null) {
					MessageFormat format = new MessageFormat(Resources.get("EXIEditor.10"));//use xsd
					IStatus status = new Status(IStatus.INFO, Activator.PLUGIN_ID,
					    format.format(args));
					logger.log(status);
				} else {
					MessageFormat format = new MessageFormat(Resources.get("EXIEditor.11"));//normal
					IStatus status = new Status(IStatus.INFO, Activator.PLUGIN_ID,
					    format.format(args));
					logger.log(status);
				}
			} else {
				// Without a known mode the backup is written back, and saved stays false.
				throw new Exception(Resources.get("EXIEditor.9"));
			}
			// Set only after the EXI was written, so dispose will not write backup over a saved
			// file.
			saved = true;
		} catch (Exception e) {
			//先に保存したXMLのテキストを最後のexiに戻す
			flush();
			//ステータスを作成
			IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
			    Resources.get("EXIEditor.12"), e);
			//エラーダイアログ表示
			ErrorDialog.openError(getSite().getWorkbenchWindow().getShell(), null, null, status);
			//ロガーへのログ出力
			logger.log(status);
		} finally {
			// Every stream that was opened is closed, and failures here are only logged as
			// warnings.
			try {
				//リソースの解放
				if (_exi != null) {
					_exi.close();
				}
				if (exi != null) {
					exi.close();
				}
				if (xml != null) {
					xml.close();
				}
			} catch (Exception e) {
				//ステータスを作成
				IStatus status = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
				    Resources.get("EXIEditor.8"), e);
				//ロガーへのログ出力
				logger.log(status);
			}
		}
	}

	/**
	 * バックアップデータ(元のexi)の書き戻し処理
	 */
	private void flush() {
		//変数の初期化
		FileOutputStream output = null;
		// backup holds the last good EXI bytes, from opening or from the latest successful save.
		// FileOutputStream truncates ioFile, so the whole file is replaced by these bytes.
		ByteArrayInputStream input = new ByteArrayInputStream(backup);

		try {
			//ファイルの出力先
			output = new FileOutputStream(ioFile);
			//書き戻し
			new Util().inputStreamToOutputStream(input, output);
		} catch (Exception e) {
			//ステータスを作成
			IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
			    Resources.get("EXIEditor.13"), e);
			//エラーダイアログ表示
			ErrorDialog.openError(getSite().getWorkbenchWindow().getShell(), null, null, status);
			//ロガーへのログ出力
			logger.log(status);
		} finally {
			try {
				//リソースの解放
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				//ステータスを作成
				IStatus status = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
				    Resources.get("EXIEditor.8"), e);
				//ロガーへのログ出力
				logger.log(status);
			}
		}
	}

	/**
	 * エンコード処理
	 */
	private void encode(InputStream xml, OutputStream exi, CodingMode mode, String xsd)
	    throws Exception {
		//エンコードモードの設定
		exiFactory.setCodingMode(mode);
		//XSDの設定と有効化
		if (xsd != null) {
			// exiFactory is shared by encode and decode, and grammars are only set when an XSD is
			// given, so grammars set by an earlier call stay on the factory.
			exiFactory.setGrammars(GrammarFactory.newInstance().createGrammars(xsd));
		}

		//encode
		EXIResult exiResult = new EXIResult(exiFactory);
		exiResult.setOutputStream(exi);
		// The SAX reader parses the XML and sends its events into exiResult's handler, which
		// writes EXI into exi.
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		//外部エンティティを読み込まない
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// External parameter entities are switched off together with external general entities
		// above.
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlReader.setContentHandler(exiResult.getHandler());
		xmlReader.parse(new InputSource(xml));
	}

	/**
	 * デコード処理
	 */
	private void decode(InputStream exi, OutputStream xml, CodingMode mode, String xsd)
	    throws Exception {
		//エンコードモードの設定
		exiFactory.setCodingMode(mode);
		//XSDの設定と有効化
		if (xsd != null) {
			exiFactory.setGrammars(GrammarFactory.newInstance().createGrammars(xsd));
		}

		// EXISource serves as a SAX-based source for the transformer, which copies it into xml as
		// indented text.
		EXISource exiSource = new EXISource(exiFactory);
		exiSource.setInputSource(new InputSource(exi));
		transformer.transform(exiSource, new StreamResult(xml));
	}
}
