/*
 * Converts a .docx file named by -i into a PDF written to the file named by -o, using docx4j's
 * XSL-FO conversion. main checks that both options are present, stores them on a new instance and
 * passes them to create. create loads the package, attaches a font mapper and writes the PDF,
 * printing any failure instead of throwing it.
 */
package com.elvanor.docx2pdf;

import com.elvanor.commons.util.CommandLine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.docx4j.convert.out.pdf.PdfConversion;
import org.docx4j.convert.out.pdf.viaXSLFO.Conversion;
import org.docx4j.convert.out.pdf.viaXSLFO.PdfSettings;
import org.docx4j.fonts.IdentityPlusMapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public class DocX2PDFCreator {

	private File input;
	private File output;

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("Usage: -i [docx] -o [outputfile]");
			return;
		}

		String i = CommandLine.getParameter("-i", args);
		if (i == null) {
			System.out.println("Please specify input docx file");
			return;
		}

		String o = CommandLine.getParameter("-o", args);
		if (o == null) {
			System.out.println("Please specify output pdf file");
			return;
		}

		DocX2PDFCreator creator = new DocX2PDFCreator();
		creator.input = new File(CommandLine.getParameter("-i", args));
		creator.output = new File(CommandLine.getParameter("-o", args));
		creator.create(creator.input, creator.output);
	}

	private void create(File inputFile, File outputFile) {
		try {

			WordprocessingMLPackage wmlp = WordprocessingMLPackage.load(inputFile);
			// Set on the package before the Conversion is built from it; IdentityPlusMapper
			// matches each document font name to a physical font of the same name.
			wmlp.setFontMapper(new IdentityPlusMapper());
			PdfConversion c = new Conversion(wmlp);
			c.output(new FileOutputStream(outputFile), new PdfSettings());

		} catch (Docx4JException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
