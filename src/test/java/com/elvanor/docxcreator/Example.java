/*
 * Holds the DocxCreator arguments for the example directory and the assertions the command-line
 * and Ant tests share: check loads a written package and verifies its parts, the default header
 * and footer, and the two mapped images by comparing their bytes with the source files.
 */
package com.elvanor.docxcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;

/**
 * The README's DocxCreator arguments over example/, and the checks on the package they give.
 */
public class Example {

	/**
	 * Paths are relative to the working directory, and the result is a new ArrayList so callers
	 * can replace or remove entries.
	 */
	public static List<String> args(File output) {
		return new ArrayList<String>(Arrays.asList("-o", output.getPath(), "-d", "example/document.xml",
				"-s", "example/styles.xml", "-n", "example/numbering.xml", "-t", "example/settings.xml",
				"-h_Default", "example/header.xml", "-f_Default", "example/footer.xml",
				"-i", "example/imagemapping.xml", "-r", "example/images"));
	}

	/**
	 * Checks the parts, the final sectPr's header and footer references and each mapped image.
	 */
	public static void check(File docx) throws Exception {
		MainDocumentPart mdp = WordprocessingMLPackage.load(docx).getMainDocumentPart();
		assertNotNull(mdp.getStyleDefinitionsPart());
		assertNotNull(mdp.getNumberingDefinitionsPart());
		assertNotNull(mdp.getDocumentSettingsPart());

		Part header = null;
		Part footer = null;
		// Only the body's final sectPr is read; any reference that is not a HeaderReference is
		// cast to FooterReference, and if a kind repeats, the last one wins.
		for (CTRel ref : mdp.getJaxbElement().getBody().getSectPr().getEGHdrFtrReferences()) {
			if (ref instanceof HeaderReference) {
				assertEquals(HdrFtrRef.DEFAULT, ((HeaderReference) ref).getType());
				header = mdp.getRelationshipsPart().getPart(ref.getId());
			} else {
				assertEquals(HdrFtrRef.DEFAULT, ((FooterReference) ref).getType());
				footer = mdp.getRelationshipsPart().getPart(ref.getId());
			}
		}
		// instanceof is false for null, so these also fail when a reference was missing.
		assertTrue(header instanceof HeaderPart);
		assertTrue(footer instanceof FooterPart);

		assertImage(mdp, "rId10", "logo.png");
		// The badge is looked up through the header part's own relationships, not the main
		// document's.
		assertImage(header, "rId20", "badge.png");
	}

	public static void assertImage(Part container, String id, String image) throws Exception {
		Part part = container.getRelationshipsPart().getPart(id);
		assertTrue(id + " is no image", part instanceof BinaryPart);
		byte[] expected = Files.readAllBytes(new File("example/images", image).toPath());
		// ByteBuffer equality compares the remaining bytes, so the part's buffer must match the
		// file exactly from its current position.
		assertEquals(ByteBuffer.wrap(expected), ((BinaryPart) part).getBuffer());
	}
}
