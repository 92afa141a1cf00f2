/*
 * Drives DocxCreatorTask two ways: through example/build.xml as Ant would run it, then directly,
 * checking the BuildException messages for a missing output and a missing document and that a
 * malformed document fails the build.
 */
package com.elvanor.docxcreator.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elvanor.docxcreator.Example;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocxCreatorTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exampleBuildFileWritesThePackage() throws Exception {
		File docx = new File(tmp.getRoot(), "ant.docx");
		Project project = new Project();
		// A user property, so it overrides any docxout the build file defines.
		project.setUserProperty("docxout", docx.getPath());
		// Maven sets the system property basedir, which Ant would take over the build file's own
		project.setUserProperty("basedir", new File("example").getAbsolutePath());
		project.init();
		// init runs before the build file is parsed; executeTarget then runs the docx target,
		// whose output goes to docxout.
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget("docx");
		Example.check(docx);
	}

	@Test
	public void failsWithoutOutputOrWellFormedDocument() throws Exception {
		DocxCreatorTask task = new DocxCreatorTask();
		task.setProject(new Project());
		task.setDocument("example/document.xml");
		assertEquals("Output path is not specified. Please specify the 'output' parameter.",
				assertThrows(BuildException.class, task::execute).getMessage());

		task.setDocxOut(new File(tmp.getRoot(), "out.docx").getPath());
		// A path to a file that does not exist gets the same message as an unset document.
		task.setDocument("example/missing.xml");
		assertEquals("Document path is not specified. Please specify the 'document' parameter.",
				assertThrows(BuildException.class, task::execute).getMessage());

		// a malformed document fails the build
		File bad = tmp.newFile("document.xml");
		// The root element is never closed, so the XML is not well formed.
		Files.write(bad.toPath(), "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">".getBytes());
		task.setDocument(bad.getPath());
		assertThrows(BuildException.class, task::execute);
	}
}
