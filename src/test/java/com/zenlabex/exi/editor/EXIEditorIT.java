package com.zenlabex.exi.editor;

import static org.junit.Assert.assertTrue;

import com.siemens.ct.exi.CodingMode;
import com.siemens.ct.exi.EXIFactory;
import com.siemens.ct.exi.api.sax.EXIResult;
import com.siemens.ct.exi.helpers.DefaultEXIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class EXIEditorIT {
	static final String BODY = "<a>1</a><b x=\"y\">2</b></root>";

	static final String XML = "<root>" + BODY;

	static byte[] encode(String xml, CodingMode mode) throws Exception {
		EXIFactory factory = DefaultEXIFactory.newInstance();
		factory.setCodingMode(mode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EXIResult result = new EXIResult(factory);
		result.setOutputStream(out);
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(result.getHandler());
		reader.parse(new InputSource(new StringReader(xml)));
		return out.toByteArray();
	}

	static IFile file(String name, byte[] bytes) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("test");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(bytes), true, null);
		return file;
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static String text(IEditorPart editor) {
		return ((EXIEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput()).get();
	}

	@Test
	public void opensExiFileAsXml() throws Exception {
		IFile file = file("open.exi", encode(XML, CodingMode.BIT_PACKED));
		IEditorPart editor = IDE.openEditor(page(), file);
		assertTrue(editor instanceof EXIEditor);
		assertTrue(text(editor), text(editor).replaceAll(">\\s+<", "><").contains(BODY));
	}
}
