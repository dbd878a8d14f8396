/*
 * Writes a list of spec scopes into one SpecificationProfile XML file in format version 1.4.
 * export creates a JDOM-backed root and writes profile data about the tool and the current user.
 * It then builds one scope exporter per scope, each with its own requirement, macro and
 * universal-pattern contract exporters, and has it write into the shared root. The file is saved
 * once after all scopes, and the root is closed when the try block ends.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecExporter;
import ct.spec.SpecScope;
import ct.xml.XmlNode;
import ct.xml.services.XmlTreeService;
import ct.xml.services.XmlTreeServiceFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * This exporter exports in version 1.4 of the Specification file format
 */
public class SpecExporter14 implements SpecExporter{

    private static final String SPECIFICATION_PROFILE = "SpecificationProfile";

    /**
     * Written into the root node and matched by canExportToVersion.
     */
    private String version = "1.4";

	private XmlTreeService xmlTreeService;

	public SpecExporter14() {
		this(XmlTreeServiceFactory.getInstance());
	}

	public SpecExporter14(XmlTreeService xmlTreeService) {
		this.xmlTreeService = xmlTreeService;
	}

    /**
     * Exact, case-sensitive match: "1.4" matches, "1.40" does not.
     */
    public boolean canExportToVersion(String version){
        return version.equals(this.version);
    }

    @Override
    public void export(List<SpecScope> scopes, File targetSpecFile, ToolComponentInfo toolInfo){
       // try-with-resources closes the root node on exit, including when a scope exporter throws.
       try (XmlNode rootNode = xmlTreeService.create(XmlTreeService.Kind.JDOM, SPECIFICATION_PROFILE)){
            writeProfileData(rootNode, toolInfo);

            // Ids follow list order and restart for each export: the scopes get "ComponentID1",
            // then "ComponentID2", and so on.
            int componentIdCounter = 1;
            for(SpecScope scope: scopes){
                String componentId = "ComponentID" + componentIdCounter++;

                SpecScopeExporterWithRequirements exporter = buildExporter(scope, componentId, rootNode);
                exporter.writeToDom();
            }
            writeToFile(rootNode, targetSpecFile);
        }
    }

    private SpecScopeExporterWithRequirements buildExporter(SpecScope scope, String componentId,
            XmlNode rootNode) {
    	SpecScopeExporterWithRequirements exporter = null;
    	// The requirement exporter is handed only to the contract exporter, which runs
    	// createRequirements after writing its contracts.
    	SpecRequirementExporter requirementExporter = new SpecRequirementExporter(scope, componentId, rootNode);
    	SpecMacroExporter macroExporter = new SpecMacroExporterWithReferences();
        SpecContractWithUPExporter contractExporter = new SpecContractWithUPExporter(scope, componentId, rootNode, requirementExporter);
    	exporter = new SpecScopeExporterWithRequirements(macroExporter, contractExporter, scope, componentId, rootNode);
    	return exporter;
    }

    private void writeProfileData(XmlNode rootNode, ToolComponentInfo toolInfo) {
        rootNode.setAttribute("version", version);
        // The profile name attribute is always written empty.
        rootNode.setAttribute("name", "");

        XmlNode general = rootNode.addChildNode("General");

        XmlNode generalInfoGroup = general.addChildNode("InfoGroups");
        generalInfoGroup.setAttribute("name", "origin");

        writeCreatorGroup(generalInfoGroup, toolInfo);

        writeUserGroup(generalInfoGroup);
    }

    private XmlNode writeCreatorGroup(XmlNode generalInfoGroup, ToolComponentInfo toolInfo) {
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

    /**
     * The user name comes from the JVM's user.name property, and the date from now().
     */
    private XmlNode writeUserGroup(XmlNode generalInfoGroup) {
        XmlNode userGroup = generalInfoGroup.addChildNode("InfoGroup");
        userGroup.setAttribute("name", "user");

        String username = System.getProperty("user.name");
        XmlNode info = userGroup.addChildNode("Info");
        info.setAttribute("name", "name");
        info.setContent(username);

        String date = now();
        info = userGroup.addChildNode("Info");
        info.setAttribute("name", "date");
        info.setContent(date);

        return userGroup;
    }

    private String now() {
        final String DATE_FORMAT_NOW = "E dd. MMM HH:mm:ss yyyy";
        // Calendar and SimpleDateFormat use the default time zone and locale, so day and month
        // names follow the JVM locale.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    private void writeToFile(XmlNode rootNode, File targetSpecFile) {
        rootNode.saveDoc(targetSpecFile);
    }
}
