/*
 * Builds a SpecificationProfile XML tree and saves it to a file. The constructor fixes the profile
 * version. export writes the header first: the version, an empty name, and creator and user info
 * groups. It then gives each scope a component id and a scope exporter that matches the version.
 * Every exporter writes into the same root node, so all scopes end up in one document. The
 * document is saved only after every scope has been written.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecExporter;
import ct.spec.SpecScope;
import ct.xml.XmlNode;
import ct.xml.services.XmlTreeService;
import ct.xml.services.XmlTreeServiceFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SpecExporterImpl implements SpecExporter {

	private static final String SPECIFICATION_PROFILE = "SpecificationProfile";
	private XmlTreeService xmlTreeService;
	private String version;

	public SpecExporterImpl(String version) {
		this(XmlTreeServiceFactory.getInstance(), version);
	}

	public SpecExporterImpl(XmlTreeService xmlTreeService, String version) {
		this.xmlTreeService = xmlTreeService;
		this.version = version;
	}

	/**
	 * This checks the argument and not the version field. It lists the same three versions that
	 * buildExporter handles.
	 */
	public boolean canExportToVersion(String version) {
		String[] myVersions = new String[] {"1.1", "1.2", "1.3"};
		return Arrays.asList(myVersions).contains(version);
	}

	@Override
	public void export(List<SpecScope> scopes, File targetSpecFile, ToolComponentInfo toolInfo) {
		// The root node is closed when the try block ends, so writeToFile must stay inside the
		// block.
		try (XmlNode rootNode = xmlTreeService.create(XmlTreeService.Kind.JDOM, SPECIFICATION_PROFILE)) {
			writeProfileData(rootNode, version, toolInfo);
			int componentIdCounter = 1;
			for (SpecScope scope : scopes) {
				// The post-increment gives the first scope "ComponentID1" and the second
				// "ComponentID2". Other exporters build their requirement and variable ids from
				// this prefix.
				String componentId = "ComponentID" + componentIdCounter++;
				SpecScopeExporter exporter = buildExporter(scope, componentId, version, rootNode);
				exporter.writeToDom();
			}
			writeToFile(rootNode, targetSpecFile);
		}
	}

	void writeToFile(XmlNode rootNode, File targetSpecFile) {
		rootNode.saveDoc(targetSpecFile);
	}

	/**
	 * Version 1.1 pairs a plain scope exporter with a plain contract exporter. Versions 1.2 and
	 * 1.3 share the requirement-aware classes and differ only in the macro exporter. Version 1.3
	 * adds reference and time attributes to each macro.
	 */
	private SpecScopeExporter buildExporter(SpecScope scope, String componentId, String version, XmlNode rootNode) {
		SpecScopeExporter exporter = null;
		if ("1.1".equals(version)) {
			SpecMacroExporter macroExporter = new SpecMacroExporter();
			SpecContractExporter contractExporter = new SpecContractExporter(scope, componentId, rootNode);
			exporter = new SpecScopeExporter(macroExporter, contractExporter, scope, componentId, rootNode);
		} else if ("1.3".equals(version) || "1.2".equals(version)) {
			// The requirement exporter is given only to the pattern contract exporter and is not
			// kept here.
			SpecRequirementExporter requirementExporter = new SpecRequirementExporter(scope, componentId, rootNode);
			SpecMacroExporter macroExporter;
			if ("1.3".equals(version)) {
				macroExporter = new SpecMacroExporterWithReferences();
			} else {
				macroExporter = new SpecMacroExporter();
			}
			SpecContractExporterWithPatterns contractExporter = new SpecContractExporterWithPatterns(scope, componentId,
					rootNode, requirementExporter);
			exporter = new SpecScopeExporterWithRequirements(macroExporter, contractExporter, scope, componentId,
					rootNode);
		}
		return exporter;
	}

	/**
	 * The version attribute written here is the one passed in, which export takes from the
	 * constructor field.
	 */
	void writeProfileData(XmlNode rootNode, String version, ToolComponentInfo toolInfo) {
		rootNode.setAttribute("version", version);
		rootNode.setAttribute("name", "");
		XmlNode general = rootNode.addChildNode("General");
		XmlNode generalInfoGroup = general.addChildNode("InfoGroups");
		generalInfoGroup.setAttribute("name", "origin");

		writeCreatorGroup(generalInfoGroup, toolInfo);
		writeUserGroup(generalInfoGroup);
	}

	XmlNode writeCreatorGroup(XmlNode generalInfoGroup, ToolComponentInfo toolInfo) {
		XmlNode creatorGroup = generalInfoGroup.addChildNode("InfoGroup");
		creatorGroup.setAttribute("name", "creator");

		XmlNode info = creatorGroup.addChildNode("Info");
		info.setAttribute("name", "name");
		info.setContent(toolInfo.getName());

		info = creatorGroup.addChildNode("Info");
		info.setAttribute("name", "version");
		info.setContent(toolInfo.getNormalizedVersionString());

		info = creatorGroup.addChildNode("Info");
		info.setAttribute("name", "date");
		info.setContent(toolInfo.getReleaseDate().toString());
		return creatorGroup;
	}

	XmlNode writeUserGroup(XmlNode generalInfoGroup) {
		XmlNode userGroup = generalInfoGroup.addChildNode("InfoGroup");
		userGroup.setAttribute("name", "user");
		String username = System.getProperty("user.name");

		XmlNode info = userGroup.addChildNode("Info");
		info.setAttribute("name", "name");
		info.setContent(username);

		// The user group always records the time of export. The creator group records the tool's
		// release date instead.
		String date = now();

		info = userGroup.addChildNode("Info");
		info.setAttribute("name", "date");
		info.setContent(date);
		return userGroup;
	}

	/**
	 * The formatter is built on each call with the JVM's default locale and time zone. Day and
	 * month names therefore follow the machine running the export.
	 */
	String now() {
		String DATE_FORMAT_NOW = "E dd. MMM HH:mm:ss yyyy";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

}
