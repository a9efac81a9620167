/*
 * Integration tests that drive EXIEditor inside a running workbench. Each test encodes XML to EXI
 * with the helpers here, creates a file in a shared "test" project, opens it, and checks the
 * document text, the plugin's log messages and the bytes on disk after saving, saving as or
 * closing. setUp adds a log listener that collects the plugin's IStatus entries into log, so tests
 * can compare them with Resources strings. tearDown closes editors without saving, removes the
 * listener and resets the coding-mode preference so one test does not leak into the next.
 */
package com.zenlabex.exi.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.ct.exi.CodingMode;
import com.siemens.ct.exi.EXIFactory;
import com.siemens.ct.exi.GrammarFactory;
import com.siemens.ct.exi.api.sax.EXIResult;
import com.siemens.ct.exi.api.sax.EXISource;
import com.siemens.ct.exi.helpers.DefaultEXIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The editor's jobs, run through EXIEditor as plugin.xml registers it, inside the workbench.
 */
public class EXIEditorIT {
	/**
	 * BODY is everything after the opening root tag, so a flattened document that contains BODY
	 * shows that both elements, their text and the attribute all came through.
	 */
	static final String BODY = "<a>1</a><b x=\"y\">2</b></root>";

	static final String XML = "<root>" + BODY;

	/**
	 * Schema that declares only a root element, used for schema-informed encoding in
	 * schemaFromDotSchemaFile.
	 */
	static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"root\"/></xs:schema>";

	/**
	 * Statuses logged by the plugin during one test, in order: tests read get(0) for the first
	 * message and the last entry for the latest one.
	 */
	final List<IStatus> log = new ArrayList<IStatus>();

	final ILogListener listener = (status, plugin) -> log.add(status);

	/**
	 * With xsd null the factory keeps its default schema-less grammars; otherwise grammars are
	 * built from the schema at that location.
	 */
	static EXIFactory factory(CodingMode mode, String xsd) throws Exception {
		EXIFactory factory = DefaultEXIFactory.newInstance();
		factory.setCodingMode(mode);
		if (xsd != null) {
			factory.setGrammars(GrammarFactory.newInstance().createGrammars(xsd));
		}
		return factory;
	}

	/**
	 * The SAX reader's events go straight into the EXI result's handler, so parsing the XML is
	 * what writes the EXI bytes into out.
	 */
	static byte[] encode(String xml, CodingMode mode, String xsd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EXIResult result = new EXIResult(factory(mode, xsd));
		result.setOutputStream(out);
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(result.getHandler());
		reader.parse(new InputSource(new StringReader(xml)));
		return out.toByteArray();
	}

	/**
	 * Always decodes without a schema; the no-argument transformer is an identity copy from the
	 * EXI source to a stream, read back as UTF-8.
	 */
	static String decode(byte[] exi, CodingMode mode) throws Exception {
		EXISource source = new EXISource(factory(mode, null));
		source.setInputSource(new InputSource(new ByteArrayInputStream(exi)));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(xml));
		return xml.toString("UTF-8");
	}

	/**
	 * The project persists between tests, so it is created only the first time, while open is
	 * called every time so a closed project is usable too.
	 */
	static IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("test");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	/**
	 * Files are not deleted after a test, so each test passes a file name of its own.
	 */
	static IFile file(String name, byte[] bytes) throws Exception {
		IFile file = project().getFile(name);
		file.create(new ByteArrayInputStream(bytes), true, null);
		return file;
	}

	/**
	 * Reads through the file's local path rather than the workspace, so it sees exactly what the
	 * editor wrote even before any refresh.
	 */
	static byte[] bytes(IFile file) throws Exception {
		return Files.readAllBytes(file.getLocation().toFile().toPath());
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static IDocument document(IEditorPart editor) {
		// Throws ClassCastException if the file was opened in some editor other than EXIEditor.
		return ((EXIEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput());
	}

	static String flat(String xml) {
		// Drops whitespace between tags so pretty-printed output can be matched against BODY, e.g.
		// "<a>1</a>\n  <b x" becomes "<a>1</a><b x".
		return xml.replaceAll(">\\s+<", "><");
	}

	static void idle() {
		// Processes queued UI events until none remain, letting asynchronous work such as handling
		// a refresh run before the next assertion.
		while (Display.getCurrent().readAndDispatch()) {
		}
	}

	/** Opens the file as a user does: its EXI is written back after the XML that the workspace saw. */
	static IEditorPart open(IFile file) throws Exception {
		IEditorPart editor = IDE.openEditor(page(), file);
		// Pushing the timestamp a second ahead makes the disk file differ from what the workspace
		// recorded at opening, so later refreshes and saves in the test meet an out-of-sync file.
		file.getLocation().toFile().setLastModified(System.currentTimeMillis() + 1000);
		return editor;
	}

	/** Saves an edit as Ctrl+S does and returns the file decoded in the given mode. */
	static String saveEdited(IEditorPart editor, File file, CodingMode mode) throws Exception {
		// Changing the text of a from 1 to 3 lets callers check the decoded result for "<a>3</a>";
		// isDirty being false afterwards shows the save completed.
		document(editor).set(XML.replace("<a>1</a>", "<a>3</a>"));
		editor.doSave(null);
		assertFalse(editor.isDirty());
		return flat(decode(Files.readAllBytes(file.toPath()), mode));
	}

	@Before
	public void setUp() {
		// In automated mode ErrorDialog does not open its modal window, so an error reported
		// during a test cannot block it.
		ErrorDialog.AUTOMATED_MODE = true;
		Activator.getDefault().getLog().addLogListener(listener);
	}

	@After
	public void tearDown() {
		// Passing false closes dirty editors without a save prompt, discarding their edits.
		page().closeAllEditors(false);
		Activator.getDefault().getLog().removeLogListener(listener);
		// savesInDetectedOrPreferredMode changes this preference, so it is restored here even when
		// that test fails.
		Activator.getDefault().getPreferenceStore().setToDefault(Activator.CODING_MODE_N);
	}

	@Test
	public void opensExiFileAsXml() throws Exception {
		byte[] exi = encode(XML, CodingMode.COMPRESSION, null);
		IFile file = file("open.exi", exi);
		IEditorPart editor = open(file);
		assertTrue(editor instanceof EXIEditor);
		assertEquals("open.exi", editor.getTitle());
		// The open message is formatted with the file name, the detected coding mode and the name
		// without its extension.
		assertEquals(MessageFormat.format(Resources.get("EXIEditor.5"), "open.exi", "COMPRESSION", "open"),
		    log.get(0).getMessage());
		// Opening alone leaves the EXI bytes untouched.
		assertArrayEquals(exi, bytes(file));
		// A refresh sees the EXI bytes on disk; the editor keeps showing the XML.
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		idle();
		// The document text is the assertion message, so a failure shows what the editor
		// displayed.
		assertTrue(document(editor).get(), flat(document(editor).get()).contains(BODY));
	}

	@Test
	public void schemaFromDotSchemaFile() throws Exception {
		File dir = project().getLocation().toFile();
		// A space, '#' and non-ASCII characters in the schema's name exercise path handling; the
		// .schema file is a properties XML that maps each file name to a schema path, and
		// missing.exi points at a schema that does not exist.
		File xsd = new File(dir, "スキーマ #1.xsd");
		Files.writeString(xsd.toPath(), XSD);
		Files.writeString(new File(dir, ".schema").toPath(), "<!DOCTYPE properties SYSTEM "
		    + "\"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"schema.exi\">" + xsd
		    + "</entry><entry key=\"missing.exi\">" + new File(dir, "none.xsd") + "</entry></properties>");
		// createGrammars takes a location, hence the schema's URI string.
		IFile file = file("schema.exi", encode(XML, CodingMode.BIT_PACKED, xsd.toURI().toString()));
		// Opened without open() so the timestamp stays as written.
		IEditorPart editor = IDE.openEditor(page(), file);
		assertTrue(flat(document(editor).get()).contains(BODY));
		// A schema-informed open logs EXIEditor.4 rather than the EXIEditor.5 seen for schema-less
		// files.
		assertEquals(MessageFormat.format(Resources.get("EXIEditor.4"), "schema.exi", "BIT_PACKED", "schema"),
		    log.get(0).getMessage());
		// Saving unedited still encodes again and logs EXIEditor.10 with the same arguments.
		editor.doSave(null);
		assertEquals(MessageFormat.format(Resources.get("EXIEditor.10"), "schema.exi", "BIT_PACKED", "schema"),
		    log.get(1).getMessage());

		byte[] exi = encode(XML, CodingMode.BIT_PACKED, null);
		IFile missing = file("missing.exi", exi);
		// Cleared so that get(0) below is the first message from opening missing.exi.
		log.clear();
		IDE.openEditor(page(), missing);
		assertEquals(Resources.get("EXIEditor.7"), log.get(0).getMessage());
		// The logged status carries a cause whose message is EXIEditor.3.
		assertEquals(Resources.get("EXIEditor.3"), log.get(0).getException().getMessage());
		page().closeAllEditors(false);
		// The failed open and the close write nothing back, so the original bytes remain.
		assertArrayEquals(exi, bytes(missing));
	}

	@Test
	public void fileThatIsNotExiIsReported() throws Exception {
		// A zero-byte file cannot be decoded as EXI.
		IEditorPart editor = IDE.openEditor(page(), file("empty.exi", new byte[0]));
		assertEquals(Resources.get("EXIEditor.7"), log.get(0).getMessage());
		assertEquals(Resources.get("EXIEditor.6"), log.get(0).getException().getMessage());
		// The editor that failed to load can still be closed.
		assertTrue(page().closeEditor(editor, false));
	}

	@Test
	public void savesInDetectedOrPreferredMode() throws Exception {
		IFile file = file("save.exi", encode(XML, CodingMode.PRE_COMPRESSION, null));
		IEditorPart editor = open(file);
		File disk = file.getLocation().toFile();
		// The first save reuses PRE_COMPRESSION, the mode detected when the file was opened, and
		// logs EXIEditor.11.
		assertTrue(saveEdited(editor, disk, CodingMode.PRE_COMPRESSION).contains("<a>3</a>"));
		assertEquals(MessageFormat.format(Resources.get("EXIEditor.11"), "save.exi", "PRE_COMPRESSION", "save"),
		    log.get(log.size() - 1).getMessage());

		// Once the preference names BYTE_PACKED, the next save is encoded in that mode instead.
		Activator.getDefault().getPreferenceStore().setValue(Activator.CODING_MODE_N,
		    CodingMode.BYTE_PACKED.toString());
		assertTrue(saveEdited(editor, disk, CodingMode.BYTE_PACKED).contains("<a>3</a>"));

		// XML that cannot be encoded leaves the EXI of the last save in the file.
		document(editor).set("<root>");
		editor.doSave(null);
		assertEquals(Resources.get("EXIEditor.12"), log.get(log.size() - 1).getMessage());
		assertTrue(flat(decode(Files.readAllBytes(disk.toPath()), CodingMode.BYTE_PACKED)).contains("<a>3</a>"));
	}

	@Test
	public void saveAsWritesExiToTheNewFile() throws Exception {
		byte[] exi = encode(XML, CodingMode.BIT_PACKED, null);
		IFile file = file("saveas.exi", exi);
		IEditorPart editor = open(file);
		// Names the new file in the Save As dialog and presses OK.
		Display.getCurrent().asyncExec(() -> {
			Text name = (Text) Display.getCurrent().getFocusControl();
			name.setText("copy.exi");
			PreferenceAndWizardIT.find(name.getShell(), Button.class, IDialogConstants.OK_ID)
			    .notifyListeners(SWT.Selection, null);
		});
		editor.doSaveAs();
		assertEquals("copy.exi", editor.getTitle());
		File copy = project().getFile("copy.exi").getLocation().toFile();
		// The new file is written as EXI in the opened file's BIT_PACKED mode.
		assertTrue(flat(decode(Files.readAllBytes(copy.toPath()), CodingMode.BIT_PACKED)).contains(BODY));
		// After Save As the editor's input is the copy, so the next save goes there while the
		// original file keeps its bytes.
		assertTrue(saveEdited(editor, copy, CodingMode.BIT_PACKED).contains("<a>3</a>"));
		assertArrayEquals(exi, bytes(file));
	}

	@Test
	public void closingWithoutSavingKeepsTheExi() throws Exception {
		byte[] exi = encode(XML, CodingMode.BIT_PACKED, null);
		IFile file = file("close.exi", exi);
		IEditorPart editor = IDE.openEditor(page(), file);
		document(editor).set("<root/>");
		// Closing with false discards the edit, so the file keeps its original EXI.
		assertTrue(page().closeEditor(editor, false));
		assertArrayEquals(exi, bytes(file));
	}

	@Test
	public void opensAndSavesFileOutsideWorkspace() throws Exception {
		File outside = File.createTempFile("outside", ".exi");
		Files.write(outside.toPath(), encode(XML, CodingMode.BIT_PACKED, null));
		// Opening by file store gives a FileStoreEditorInput, which XMLDocumentProvider makes
		// editable and not read-only.
		EXIEditor editor = (EXIEditor) IDE.openEditorOnFileStore(page(), EFS.getLocalFileSystem().fromLocalFile(outside));
		assertTrue(editor.isEditable() && !editor.isEditorInputReadOnly());
		assertTrue(flat(document(editor).get()).contains(BODY));
		// The editor still fills the document with the decoded XML and saves EXI back to the
		// temporary file.
		assertTrue(saveEdited(editor, outside, CodingMode.BIT_PACKED).contains("<a>3</a>"));
	}

	@Test
	public void quotedValuesAreColoured() throws Exception {
		IEditorPart editor = IDE.openEditor(page(), file("colour.exi", encode(XML, CodingMode.BIT_PACKED, null)));
		StyledText text = (StyledText) editor.getAdapter(Control.class);
		// Offset of the opening quote of the attribute value y, which the scanner should color as
		// a string.
		int offset = text.getText().indexOf("\"y\"");
		assertEquals(IXMLColorConstants.STRING, text.getStyleRangeAtOffset(offset).foreground.getRGB());
	}
}
