/*
 * Runs DocxCreator.main on the example arguments and on variants of them, checking the package it
 * writes and what it reports on standard error when an image has no mapping or no header to go
 * into, or when -d or -o is left out.
 */
package com.elvanor.docxcreator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocxCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsTheExamplePackage() throws Exception {
		File docx = new File(tmp.getRoot(), "example.docx");
		DocxCreator.main(Example.args(docx).toArray(new String[0]));
		Example.check(docx);
	}

	@Test
	public void reportsAndSkipsImagesThatCannotBePlaced() throws Exception {
		// no mapping for the header's image
		File mapping = tmp.newFile("mapping.xml");
		// Only /logo.png is mapped, to rId10, so the badge image gets no ID.
		Files.write(mapping.toPath(), "<mappings><mapping path=\"/logo.png\" id=\"rId10\"/></mappings>".getBytes());
		File docx = new File(tmp.getRoot(), "unmapped.docx");
		List<String> args = Example.args(docx);
		// Swaps the path that follows -i; the list from Example.args is mutable for this.
		args.set(args.indexOf("-i") + 1, mapping.getPath());
		String err = run(args);
		assertTrue(err, err.contains("Could not find ID of image /badge.png"));
		WordprocessingMLPackage pkg = WordprocessingMLPackage.load(docx);
		// The mapped image is still placed, so one unplaceable image does not stop the rest.
		Example.assertImage(pkg.getMainDocumentPart(), "rId10", "logo.png");
		// The header part exists but holds no rId20 relationship, which shows the badge was
		// skipped.
		assertNull(pkg.getParts().get(new PartName("/word/header1.xml")).getRelationshipsPart().getRelationshipByID("rId20"));

		// the header that the badge's mapping names is not given
		docx = new File(tmp.getRoot(), "noheader.docx");
		args = Example.args(docx);
		// Removes both the flag and its value, since the list holds them as separate elements.
		args.removeAll(Arrays.asList("-h_Default", "example/header.xml"));
		err = run(args);
		assertTrue(err, err.contains("Could not find header container for image /badge.png"));
		Example.assertImage(WordprocessingMLPackage.load(docx).getMainDocumentPart(), "rId10", "logo.png");

		// no -d: nothing is written
		docx = new File(tmp.getRoot(), "nodocument.docx");
		DocxCreator.main(new String[] { "-o", docx.getPath(), "-s", "example/styles.xml" });
		assertFalse(docx.exists());

		// no -o: reported, not a crash
		DocxCreator.main(new String[] { "-d", "example/document.xml" });
	}

	/**
	 * Returns everything DocxCreator.main writes to standard error; the original stream is put
	 * back in finally, and exceptions still propagate to the test.
	 */
	private static String run(List<String> args) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			DocxCreator.main(args.toArray(new String[0]));
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}
}
