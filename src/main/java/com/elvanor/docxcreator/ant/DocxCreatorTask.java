/*
 * Collects file paths from Ant build attributes and passes them to DocxCreator, which writes the
 * .docx output. Ant calls the setters first, one per attribute given. Then execute checks the two
 * required paths, builds the creator and calls createDocs. Checked failures become BuildException.
 */
package com.elvanor.docxcreator.ant;

import com.elvanor.docxcreator.DocxCreator;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.bind.JAXBException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;

public class DocxCreatorTask extends Task {

    private File docxOut;
    private File document;
    private File style;
    private File numbering;
    private File settings;
    private File imagemapping;
    private File footer;
    private File footerFirst;
    private File footerEven;
    private File header;
    private File headerFirst;
    private File headerEven;
    private File resource;

    /**
     * The output path is wrapped without an existence check, since the output file need not exist
     * before the build.
     */
    public void setDocxOut(String docxOut) {
        this.docxOut = new File(docxOut);
    }

    /**
     * Through createFile, a path to a file that does not exist leaves the field null. A wrong
     * document path therefore shows up in execute as the 'not specified' error.
     */
    public void setDocument(String document) {
        this.document = createFile(document);
    }
    
    public void setImageMapping(String imagemapping){
    	this.imagemapping = createFile(imagemapping);
    }

    public void setStyle(String style) {
        this.style = createFile(style);
    }

    public void setNumbering(String numbering) {
        this.numbering = createFile(numbering);
    }

    public void setSettings(String settings) {
        this.settings = createFile(settings);
    }

    public void setFooter(String footer) {
        this.footer = createFile(footer);
    }

    public void setFooterFirst(String footerFirst) {
        this.footerFirst = createFile(footerFirst);
    }

    public void setFooterEven(String footerEven) {
        this.footerEven = createFile(footerEven);
    }

    public void setHeader(String header) {
        this.header = createFile(header);
    }

    public void setHeaderFirst(String headerFirst) {
        this.headerFirst = createFile(headerFirst);
    }

    public void setHeaderEven(String headerEven) {
        this.headerEven = createFile(headerEven);
    }

    public void setResource(String resource) {
        this.resource = createFile(resource);
    }

    public void execute() throws BuildException {
        if (docxOut == null) {
            throw new BuildException("Output path is not specified. Please specify the 'output' parameter.");
        }
        if (document == null) {
            throw new BuildException("Document path is not specified. Please specify the 'document' parameter.");
        }
        // Every optional field may still be null here. Headers are passed before footers, each in
        // plain, first and even order.
        DocxCreator docxCreator = null;
        try {
            docxCreator = new DocxCreator(docxOut, document,style, numbering, settings, imagemapping,
                    header, headerFirst, headerEven,
                    footer, footerFirst, footerEven,
                    resource);
            docxCreator.createDocs();
        } catch (FileNotFoundException e){
        	throw new BuildException(e);
        } catch (InvalidFormatException e) {
            throw new BuildException(e);
        } catch (JAXBException e) {
        	throw new BuildException(e);
		}
    }
    
    /**
     * Returns null both for a null argument and for a path with no existing file. For example, an
     * absent "footer.xml" yields null, and that part is silently left out.
     */
    public File createFile(String file){
    	if (file != null && new File(file).exists())
    		return new File(file);
    	else
    		return null;
    }
}
