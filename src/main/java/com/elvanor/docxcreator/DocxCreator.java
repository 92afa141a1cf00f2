/*
 * Builds a .docx package from separately supplied WordprocessingML XML files: a main document plus
 * optional styles, numbering, settings, up to three headers and three footers, and a folder of
 * images. main turns command-line paths into File objects, which are null when absent, and hands
 * them to the constructor. createDocs loads each present file into its docx4j part and links
 * headers and footers to the body through one shared SectPr. It then attaches images to the part
 * named in an image mapping XML file and saves. Streams opened through newStream are recorded in
 * toClose and closed when createDocs finishes.
 */
package com.elvanor.docxcreator;

import com.elvanor.commons.util.CommandLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildException;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.SectPr;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DocxCreator {
	/**
	 * Built freshly by initFactory each time the image mapping file is parsed; null until then.
	 */
	private SAXParserFactory factory;

	// main file
	private final File output;
	private final File document;

	// declaration
	private final File style;
	private final File numbering;
	private final File settings;
	private final File imagemapping;

	// 3 types of Header and Footer
	private enum hdFtType {
		Default, First, Even
	}

	// footer
	private final File footerFirst;
	private final File footerDefault;
	private final File footerEven;
	/**
	 * Kept after creation so the image loop can attach images to the footer named in a mapping
	 * entry; null means that footer was not supplied.
	 */
	private FooterPart footerDefaultPart = null;
	private FooterPart footerFirstPart = null;
	private FooterPart footerEvenPart = null;

	// header
	private final File headerFirst;
	private final File headerDefault;
	private final File headerEven;
	/**
	 * Same role as the footer parts, for headers named in mapping entries.
	 */
	private HeaderPart headerDefaultPart = null;
	private HeaderPart headerFirstPart = null;
	private HeaderPart headerEvenPart = null;

	// resources
	private final File resource;

	/**
	 * One section-properties element shared by every header and footer creation; each createHeader
	 * or createFooter call appends its reference here.
	 */
	private final SectPr sectPr;

	// set when any header or footer has been added
	private boolean hasFooterHeader;

	// factory
	private ObjectFactory wmlObjectFactory = new ObjectFactory();

	// streams to close once the document has been created
	private Collection<InputStream> toClose = new ArrayList<InputStream>();

	/**
	 * Any input file may be null; createDocs checks each one for null and existence before use,
	 * while output is passed straight to save.
	 */
	public DocxCreator(File output, File document, File style, File numbering, File settings, File imageMapping, File headerDefault, File headerFirst, File headerEven, File footerDefault, File footerFirst,
			File footerEven, File resource) {
		super();
		this.output = output;
		this.document = document;
		this.style = style;
		this.numbering = numbering;
		this.settings = settings;
		this.imagemapping = imageMapping;
		this.headerDefault = headerDefault;
		this.headerFirst = headerFirst;
		this.headerEven = headerEven;
		this.footerDefault = footerDefault;
		this.footerFirst = footerFirst;
		this.footerEven = footerEven;
		this.resource = resource;

		// initiate
		this.sectPr = wmlObjectFactory.createSectPr();
		this.hasFooterHeader = false;
	}

	/**
	 * If the document file is null or missing, an empty package is still saved. Other errors are
	 * rethrown as a BuildException, and the finally block always closes every stream opened
	 * through newStream.
	 */
	public void createDocs() throws FileNotFoundException, JAXBException, InvalidFormatException {
		WordprocessingMLPackage wordMLP = new WordprocessingMLPackage();

		try {
			// Styles, headers, footers and images are all attached to the main document part, so
			// without a document file none of them is loaded.
			if (document != null && document.exists()) {
				// Create body part and add Document.xml to it
				MainDocumentPart mdp = new MainDocumentPart();
				mdp.setJaxbElement(mdp.unmarshal(newStream(document)));
				wordMLP.addTargetPart(mdp);

				// add styles to the document
				if (style != null && style.exists()) {
					StyleDefinitionsPart sdp = new StyleDefinitionsPart();
					sdp.setJaxbElement(sdp.unmarshal(newStream(style)));
					// Styles, numbering and settings are related from the main document part
					// rather than from the package.
					mdp.addTargetPart(sdp);
				}

				// create list if has
				if (numbering != null && numbering.exists()) {
					NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
					ndp.setJaxbElement(ndp.unmarshal(newStream(numbering)));
					mdp.addTargetPart(ndp);
				}

				if (settings != null && settings.exists()) {
					DocumentSettingsPart dsp = new DocumentSettingsPart();
					dsp.setJaxbElement(dsp.unmarshal(newStream(settings)));
					mdp.addTargetPart(dsp);
				}

				// add header and footer
				if (footerDefault != null && footerDefault.exists()) {
					this.hasFooterHeader = true;
					footerDefaultPart = this.createFooter(footerDefault, wordMLP, mdp, sectPr, hdFtType.Default);
				}

				if (footerFirst != null && footerFirst.exists()) {
					this.hasFooterHeader = true;
					footerFirstPart = this.createFooter(footerFirst, wordMLP, mdp, sectPr, hdFtType.First);
				}

				if (footerEven != null && footerEven.exists()) {
					this.hasFooterHeader = true;
					footerEvenPart = this.createFooter(footerEven, wordMLP, mdp, sectPr, hdFtType.Even);
				}

				if (headerDefault != null && headerDefault.exists()) {
					this.hasFooterHeader = true;
					headerDefaultPart = this.createHeader(headerDefault, wordMLP, mdp, sectPr, hdFtType.Default);
				}

				if (headerFirst != null && headerFirst.exists()) {
					this.hasFooterHeader = true;
					headerFirstPart = this.createHeader(headerFirst, wordMLP, mdp, sectPr, hdFtType.First);
				}

				if (headerEven != null && headerEven.exists()) {
					this.hasFooterHeader = true;
					headerEvenPart = this.createHeader(headerEven, wordMLP, mdp, sectPr, hdFtType.Even);
				}

				if (this.hasFooterHeader) {
					// the section properties hold the header/footer references
					wordMLP.getMainDocumentPart().addObject(sectPr);
				}

				if (resource != null && resource.isDirectory()) {
					Map<String, File> images = loadImages();
					// The mapping file is parsed lazily on the first image, so an empty resource
					// folder never reads it.
					Map<String, String[]> mappingCache = null;
					for (String path : images.keySet()) {
						if (mappingCache == null) {
							mappingCache = loadImageMappings();
						}
						// Keys are slash-prefixed paths relative to the resource folder, e.g.
						// img/logo.png under it is looked up as /img/logo.png; each value holds
						// the id at index 0 and the container name, possibly null, at index 1.
						String[] mapping = mappingCache.get(path);
						if (mapping == null) {
							System.err.println("Could not find ID of image " + path + " in image mappings file!");
							continue;
						}
						// check document container
						Part p;
						// A named container is used only if that header or footer part was
						// created; a name whose part is missing, or an unknown name, skips the
						// image, and only a missing container attribute selects the main document
						// part.
						if ("footer".equals(mapping[1]) && footerDefaultPart != null) {
							p = footerDefaultPart;
						} else if ("footerFirst".equals(mapping[1]) && footerFirstPart != null) {
							p = footerFirstPart;
						} else if ("footerEven".equals(mapping[1]) && footerEvenPart != null) {
							p = footerEvenPart;
						} else if ("header".equals(mapping[1]) && headerDefaultPart != null) {
							p = headerDefaultPart;
						} else if ("headerFirst".equals(mapping[1]) && headerFirstPart != null) {
							p = headerFirstPart;
						} else if ("headerEven".equals(mapping[1]) && headerEvenPart != null) {
							p = headerEvenPart;
						} else if (mapping[1] != null) {
							System.err.println("Could not find " + mapping[1] + " container for image " + path);
							continue;
						} else { // null
							p = mdp;
						}
						File imageFile = images.get(path);
						long length = imageFile.length();
						// The byte array is indexed by int, so files longer than Integer.MAX_VALUE
						// bytes are skipped.
						if (length > Integer.MAX_VALUE) {
							System.out.println("Image too large!! " + path);
							continue;
						}
						byte[] bytes = new byte[(int) length];
						int offset = 0;
						int numRead = 0;
						InputStream is = newStream(imageFile);
						try {
							// read may return fewer bytes than asked, so offset advances until the
							// array is full or read returns -1; e.g. a 10-byte file read as 6 then
							// 4 bytes stops at offset 10.
							while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
								offset += numRead;
							}
							// A short read is only reported; the image is still created from the
							// partly filled array.
							if (offset < bytes.length) {
								System.out.println("Could not completely read image " + path);
							}
						} finally {
							// Closed here per image; the stream also stays in toClose, so
							// closeStreams closes it again at the end.
							is.close();
						}

						try {
							BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordMLP, p, bytes);
							// The relationship gets the id given in the mapping entry instead of
							// the one docx4j generated.
							imagePart.getSourceRelationship().setId(mapping[0]);
						} catch (Docx4JException e) {
							// A failure caused by an IOException from launching the imconvert
							// program is reported as a format-conversion failure; other image
							// failures print their stack trace, and in both cases the loop
							// continues with the next image.
							if (e.getCause() instanceof IOException && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith("Cannot run program \"imconvert\"")) {
								System.err.println("Cannot convert image format of image " + path + " to png");
							} else {
								System.err.println("Failed to create image " + path);
								e.printStackTrace(System.err);
							}
						} catch (Exception e) {
							System.err.println("Failed to create image " + path);
							e.printStackTrace(System.err);
						}
					}
				}
			}

			// perform save
			wordMLP.save(output);
		} catch (Docx4JException e) {
			// BuildException is unchecked, so these failures pass through main's catch blocks;
			// since FileNotFoundException is an IOException, a file that cannot be opened also
			// surfaces below with the image-reading message.
			throw new BuildException(e);
		} catch (IOException e) {
			throw new BuildException("Error reading image inputStream", e);
		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			// Runs on success and on failure, closing every stream registered by newStream,
			// including header, footer and mapping file streams.
			closeStreams();
		}
	}

	/**
	 * Ensure all our InputStreams are closed.
	 */
	private void closeStreams() {
		// Close failures are swallowed so one failing stream does not stop the rest from being
		// closed.
		for (InputStream s : toClose) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Registers the stream in toClose so the finally block of createDocs closes it; a missing file
	 * throws before anything is registered.
	 */
	private InputStream newStream(File f) throws FileNotFoundException {
		InputStream is = new FileInputStream(f);
		toClose.add(is);
		return is;
	}

	/**** Helper Functional ****/
	// create header
	private HeaderPart createHeader(File header, WordprocessingMLPackage wordMLP, MainDocumentPart mdp, SectPr sectPr, hdFtType type) throws FileNotFoundException, JAXBException,
			InvalidFormatException {
		// Each type gets a fixed part name, e.g. First becomes /word/header2.xml, so the package
		// holds at most one header per type.
		String headerFile = null;
		if (type == hdFtType.Default)
			headerFile = "/word/header1.xml";
		else if (type == hdFtType.First)
			headerFile = "/word/header2.xml";
		else
			headerFile = "/word/header3.xml";

		HeaderPart hp = new HeaderPart(new PartName(headerFile));
		hp.setPackage(wordMLP);
		hp.setJaxbElement(hp.unmarshal(newStream(header)));

		// now assign relationship
		Relationship hpRe = mdp.addTargetPart(hp);

		// headers
		HeaderReference hr = wmlObjectFactory.createHeaderReference();
		hr.setId(hpRe.getId());
		if (type == hdFtType.Default)
			hr.setType(HdrFtrRef.DEFAULT);
		else if (type == hdFtType.First)
			hr.setType(HdrFtrRef.FIRST);
		else
			hr.setType(HdrFtrRef.EVEN);
		sectPr.getEGHdrFtrReferences().add(hr); // header and footer is added to
												// sectPR

		return hp;
	}

	// create footer
	private FooterPart createFooter(File footer, WordprocessingMLPackage wordMLP, MainDocumentPart mdp, SectPr sectPr, hdFtType type) throws FileNotFoundException, JAXBException,
			InvalidFormatException {

		// Same scheme as createHeader: part names footer1 to footer3 by type, a relationship from
		// the main document part, and a FooterReference of matching type appended to the shared
		// sectPr.
		String footerFile = null;
		if (type == hdFtType.Default)
			footerFile = "/word/footer1.xml";
		else if (type == hdFtType.First)
			footerFile = "/word/footer2.xml";
		else
			footerFile = "/word/footer3.xml";

		FooterPart fp = new FooterPart(new PartName(footerFile));
		fp.setPackage(wordMLP);
		fp.setJaxbElement(fp.unmarshal(newStream(footer)));

		// now assign relationship
		Relationship fpRe = mdp.addTargetPart(fp);

		// footers
		FooterReference fr = wmlObjectFactory.createFooterReference();
		fr.setId(fpRe.getId());
		if (type == hdFtType.Default)
			fr.setType(HdrFtrRef.DEFAULT);
		else if (type == hdFtType.First)
			fr.setType(HdrFtrRef.FIRST);
		else
			fr.setType(HdrFtrRef.EVEN);
		sectPr.getEGHdrFtrReferences().add(fr);

		return fp;
	}

	/**
	 * Returns null both for a null path and for a path that does not exist, so callers treat a
	 * missing file like an omitted option.
	 */
	public static File createFile(String path) {
		if (path == null)
			return null;
		File f = new File(path);
		if (f.exists()) {
			return f;
		}
		return null;
	}

	/**
	 * Returns an empty map when the resource folder is null or missing; the result is a
	 * ConcurrentHashMap, so createDocs visits images in no set order.
	 */
	public Map<String, File> loadImages() {
		if (this.resource != null && this.resource.exists()) {
			Map<String, File> result = new ConcurrentHashMap<String, File>();
			loadImages("", this.resource, result);
			return result;
		}
		return Collections.emptyMap();
	}

	private void loadImages(String prefix, File dir, Map<String, File> collector) {
		File[] files = dir.listFiles();
		for (File f : files) {
			// Paths start with "/" because the top-level prefix is empty, e.g. a/b.png under the
			// resource folder becomes /a/b.png.
			String path = prefix + "/" + f.getName();
			if (f.isFile()) {
				collector.put(path, f);
			} else if (f.isDirectory()) {
				loadImages(path, f, collector);
			}
		}
	}

	private Map<String, String[]> loadImageMappings() {
		// With no mapping file every image finds no entry and is skipped with a message.
		if (this.imagemapping == null) {
			return Collections.emptyMap();
		}
		final Map<String, String[]> imageMappings = new ConcurrentHashMap<String, String[]>();
		try {
			this.initFactory();
			XMLReader reader = this.factory.newSAXParser().getXMLReader();
			reader.setContentHandler(new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Only mapping elements with both path and id are kept, and a later entry with
					// the same path replaces an earlier one; qName is compared, so a prefixed
					// element name does not match.
					if ("mapping".equals(qName)) {
						String path = attributes.getValue("path");
						String id = attributes.getValue("id");
						String container = attributes.getValue("container");
						if (path != null && id != null) {
							imageMappings.put(path, new String[] { id, container });
						}
					}
				}
			});
			reader.parse(new InputSource(newStream(imagemapping)));
		} catch (SAXException e) {
			throw new BuildException("Failed to read Image Mapping file.", e);
		} catch (ParserConfigurationException e) {
			throw new BuildException("Failed to create XML Reader.", e);
		} catch (FileNotFoundException e) {
			throw new BuildException("Invalid Image Mapping file " + imagemapping, e);
		} catch (IOException e) {
			throw new BuildException("Error when reading Image Mapping file " + imagemapping, e);
		}
		return imageMappings;
	}

	/**
	 * Init Factory
	 */
	private void initFactory() {
		// Features are set one at a time inside a single try, so the first one the parser rejects
		// leaves the remaining ones unset.
		this.factory = SAXParserFactory.newInstance();
		this.factory.setValidating(false);
		this.factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://xml.org/sax/features/validation", false);
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXNotRecognizedException e) {
			// ignore
		} catch (SAXNotSupportedException e) {
			// ignore
		} catch (ParserConfigurationException e) {
			// ignore
		}
	}

	/**
	 * Only -d and -o are required. Headers and footers are passed per type as -h_Default, -h_First,
	 * -h_Even and -f_Default, -f_First, -f_Even.
	 */
	public static void main(String[] args) throws InvalidFormatException {
		if (args.length == 0) {
			System.out.println("Usage: -o [outputfile] -d [document.xml] -s [styles.xml] -f [footer.xml] -h [header.xml] "
					+ "-n [numbering.xml] -t [settings.xml] -i [imagemapping.xml] -r [resouce folder]");
			return;
		}

		// Only the presence of -d is checked; a path that does not exist becomes null through
		// createFile, and createDocs then saves an empty package.
		String i = CommandLine.getParameter("-d", args);
		if (i == null) {
			System.out.println("-d [document.xml] is compulsory");
			return;
		}

		String o = CommandLine.getParameter("-o", args);
		if (o == null) {
			System.out.println("-o [outputfile] is compulsory");
			return;
		}

		// The output file is built directly rather than through createFile, since it need not
		// exist yet.
		File outPut = new File(o);
		File document = createFile(CommandLine.getParameter("-d", args));
		File style = createFile(CommandLine.getParameter("-s", args));
		File numb = createFile(CommandLine.getParameter("-n", args));
		File im = createFile(CommandLine.getParameter("-i", args));
		File sett = createFile(CommandLine.getParameter("-t", args));

		// headers
		File hDefault = createFile(CommandLine.getParameter("-h_Default", args));
		File hFirst = createFile(CommandLine.getParameter("-h_First", args));
		File hEven = createFile(CommandLine.getParameter("-h_Even", args));

		// footers
		File fDefault = createFile(CommandLine.getParameter("-f_Default", args));
		File fFirst = createFile(CommandLine.getParameter("-f_First", args));
		File fEven = createFile(CommandLine.getParameter("-f_Even", args));
		File res = createFile(CommandLine.getParameter("-r", args));

		DocxCreator d = new DocxCreator(outPut, document, style, numb, sett, im, hDefault, hFirst, hEven, fDefault, fFirst, fEven, res);
		// createDocs reports its failures as unchecked BuildException, which these catches do not
		// handle, so such an error ends main with that exception.
		try {
			d.createDocs();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

}
