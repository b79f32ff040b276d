/*
 * Loads an Eclipse .project file and its sibling .classpath into XML documents, edits them in
 * memory by adding build commands, natures and classpath entries, and writes both back with save.
 * load must run first, because every other method reads projectDoc, classpathDoc or projectFile.
 * installExternalTools copies the files named in launchConfigFiles and projectFiles from an
 * extracted directory into the project. It then sets each copied launch configuration's project
 * attribute to the name read from .project. The two arrays and launchPrefix are protected and
 * default to a single empty name and an empty prefix.
 */
package com.dalnonex.android.manifest;

import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.makeapptouchtestable.instrument.BuildCommand;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class EclipseProject {
	/**
	 * Element 0 of the stack trace is this class's static initializer, so the logger is named
	 * after EclipseProject even when a subclass is used.
	 */
	protected static Log log = LogFactory.getLog(new Throwable().getStackTrace()[0].getClassName());

	protected String projectName;
	protected File projectFile, classpathFile;
	protected XmlDocument projectDoc, classpathDoc;
	protected String[] launchConfigFiles = new String[] {""};
	protected String[] projectFiles = new String[] {""};
	protected String launchPrefix = "";

	public void load(File dotProject) throws Exception {
		projectFile = dotProject;
		log.info("Loading "+projectFile);
		projectDoc = new XmlDocument(projectFile);
		projectName = projectDoc.selectSingleNode("//projectDescription/name").getInnerText();
		// Both files must be set before prepareFiles runs, which is why it comes after this line
		// and before the classpath is parsed.
		classpathFile = new File(dotProject.getParentFile(), ".classpath");

		prepareFiles();

		log.info("Loading "+classpathFile);
		classpathDoc = new XmlDocument(classpathFile);
	}

	public String getProjectName() {
		return projectName;
	}

	public void addBuildCommand(BuildCommand cmd, String before)
			throws Exception {
		XmlNode buildSpecNode = projectDoc
				.selectSingleNode("/projectDescription/buildSpec");

		// Verify whether the build command has already been inserted.
		XmlNode existing = projectDoc
				.selectSingleNode("/projectDescription/buildSpec/buildCommand/arguments/dictionary/value[contains(.,'"
						+ launchPrefix + ".launch')]");
		// The check matches any build command whose dictionary value contains launchPrefix
		// followed by ".launch", not cmd's own name; with prefix "Foo", a value ending in
		// "Foo.launch" counts as already added.
		if (existing == null) {
			log.info("Adding the build command \"" + cmd.getName()
					+ "\" to the project.");
			XmlNode command = cmd.toXmlNode(projectDoc);

			// If before is not null, insert the element before the specified
			// build command.
			if (before != null) {
				// The XPath picks a buildCommand child whose name element equals before, and the
				// new command goes directly ahead of it.
				XmlNode beforeNode = buildSpecNode
						.selectSingleNode("buildCommand[name='" + before + "']");
				buildSpecNode.insertBefore(command.getNode(),
						beforeNode.getNode());
			} else {
				buildSpecNode.appendChild(command);
			}
		} else {
			log.info("Build command \"" + cmd.getName()
					+ "\" has already been added to the project, skipping.");
		}
	}

	public void addNature(String nature) throws Exception {
		XmlNode naturesNode = projectDoc
				.selectSingleNode("/projectDescription/natures");

		// Verify whether the nature has already been inserted.
		XmlNode existing = naturesNode.selectSingleNode("nature[text()='"
				+ nature + "']");
		if (existing == null) {
			log.info("Adding the nature \"" + nature + "\" to the project.");
			XmlNode natureNode = new XmlNode(projectDoc.createElement("nature"));
			natureNode.setTextContent(nature);
			naturesNode.appendChild(natureNode.getNode());
		} else {
			log.debug("The nature \"" + nature
					+ "\" has already been added; skipping.");
		}
	}

	public void addClasspathEntry(String kind, String path, boolean exported,
			Map<String, String> attributeMap) throws Exception {
		XmlNode existing = classpathDoc
				.selectSingleNode("/classpath/classpathentry[@path='" + path
						+ "']");
		// Entries are matched by path alone, so an existing entry with another kind or other
		// attributes still counts as present.
		if (existing == null) {
			log.info("Adding the path element \"" + path
					+ "\" to the classpath.");

			XmlNode classPathElement = new XmlNode(
					classpathDoc.createElement("classpathentry"));
			classPathElement.setAttribute("kind", kind);
			classPathElement.setAttribute("path", path);
			classPathElement.setAttribute("exported",
					Boolean.toString(exported));

			// Loop through the XML attributes and apply them to
			// the classpath entry node.
			if (attributeMap != null) {
				// All map entries go into one attributes child; a non-null but empty map still
				// adds an empty attributes element.
				XmlNode attributesElement = new XmlNode(
						classpathDoc.createElement("attributes"));

				for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
					XmlNode attribute = new XmlNode(
							classpathDoc.createElement("attribute"));
					attribute.setAttribute("name", entry.getKey());
					attribute.setAttribute("value", entry.getValue());

					attributesElement.appendChild(attribute.getNode());
				}

				classPathElement.appendChild(attributesElement.getNode());
			}

			// New entries are appended after all existing entries of the root classpath element.
			classpathDoc.getDocumentElement().appendChild(
					classPathElement.getNode());
		} else {
			log.debug("The path element \"" + path
					+ "\" has already been added; skipping.");
		}
	}

	/**
	 * Copies the external tool builder launch configurations and the project
	 * files from the extracted directory into the project.
	 * 
	 * @param extractDir
	 *            target directory which contains an "eclipse" directory, which
	 *            in turn contains an "externalToolBuilders" directory
	 */
	public void installExternalTools(File extractDir) throws Exception {
		// eclipseDir is the project directory, the folder that holds the loaded .project file.
		File eclipseDir = projectFile.getAbsoluteFile().getParentFile();
		File eclipseExtractDir = new File(extractDir, "eclipse");
		File eclipseExtractToolsDir = new File(eclipseExtractDir,
				"externalToolBuilders");
		File eclipseToolsDir = new File(eclipseDir, ".externalToolBuilders");
		// mkdir creates only this last level, relying on the project directory already existing.
		if (!eclipseToolsDir.exists()) {
			eclipseToolsDir.mkdir();
		}

		for (String fileName : launchConfigFiles) {
			InstrumentationUtils.copyFileFromDir(eclipseExtractToolsDir,
					fileName, eclipseToolsDir);
		}

		for (String filename : projectFiles) {
			InstrumentationUtils.copyFileFromDir(eclipseExtractDir, filename,
					eclipseDir);
		}

		// Patching runs after copying, so it edits the copies inside the project rather than the
		// extracted originals.
		patchLaunchConfigs(eclipseToolsDir);
	}

	// Points each copied launch configuration at this project.
	private void patchLaunchConfigs(File toolsDir) throws Exception {
		// In dry-run mode the copied launch configurations are left unpatched.
		if (!InstrumentationUtils.dryRun) {
			for (String fileName : launchConfigFiles) {
				File file = new File(toolsDir, fileName);
				XmlDocument doc = new XmlDocument(file);
				XmlNode attr = doc
						.selectSingleNode("//stringAttribute[@key='org.eclipse.jdt.launching.PROJECT_ATTR']");
				// The project name is the one read from .project in load.
				attr.setAttribute("value", getProjectName());
				FileOperations.writeStringToFile(file, doc.getOuterXml(), "UTF-8");
			}
		}
	}

	public void prepareFiles() {
		InstrumentationUtils.verifyReadWritePermissions(projectFile);
		InstrumentationUtils.verifyReadWritePermissions(classpathFile);
	}

	public void save() throws Exception {
		// Edits stay in memory until this call, which overwrites both files as UTF-8.
		FileOperations.writeStringToFile(projectFile, projectDoc.getOuterXml(), "UTF-8");
		FileOperations.writeStringToFile(classpathFile, classpathDoc.getOuterXml(), "UTF-8");
	}
}
