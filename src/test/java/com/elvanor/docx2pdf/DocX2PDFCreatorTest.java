/*
 * Checks DocX2PDFCreator from the command line: one test builds the example package with
 * DocxCreator, converts it and reads the PDF back with PDFBox, the other checks what happens when
 * -o is missing.
 */
package com.elvanor.docx2pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvanor.docxcreator.DocxCreator;
import com.elvanor.docxcreator.Example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocX2PDFCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsTheExampleDocx() throws Exception {
		File docx = new File(tmp.getRoot(), "example.docx");
		// The input is built first from the shared example arguments, so this test also fails if
		// DocxCreator breaks.
		DocxCreator.main(Example.args(docx).toArray(new String[0]));
		File pdf = new File(tmp.getRoot(), "example.pdf");
		DocX2PDFCreator.main(new String[] { "-i", docx.getPath(), "-o", pdf.getPath() });

		try (PDDocument document = Loader.loadPDF(pdf)) {
			String text = new PDFTextStripper().getText(document);
			for (String expected : new String[] { "Quarterly report", "2. Costs went down", "Example Ltd", "Confidential" }) {
				assertTrue(text, text.contains(expected));
			}
			assertFalse(text, text.contains("TO HIDE THESE MESSAGES"));
			int images = 0;
			// Each name in the first page's XObject resources is counted, and the test expects
			// exactly two.
			for (Object name : document.getPage(0).getResources().getXObjectNames()) {
				images++;
			}
			assertEquals(2, images);
		}
	}

	@Test
	public void withoutOutputSaysItIsNeeded() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing buffer and restored in finally, so a throwing
		// main still leaves the console as it was.
		System.setOut(new PrintStream(captured, true));
		try {
			DocX2PDFCreator.main(new String[] { "-i", new File(tmp.getRoot(), "in.docx").getPath() });
		} finally {
			System.setOut(out);
		}
		assertEquals("Please specify output pdf file", captured.toString().trim());
		// An empty temporary folder shows that no PDF was written; the input file was never
		// created either.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
