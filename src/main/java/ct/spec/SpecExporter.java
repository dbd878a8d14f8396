package ct.spec;

import ct.spec.internal.exporter.SpecExporter14;
import ct.spec.internal.exporter.SpecExporterImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface SpecExporter {
    
	void export(List<SpecScope> scopes, File targetSpecFile, ToolComponentInfo toolInfo);
	
    /**
     * Versions 1.1 to 1.3 share one implementation parameterized by the version string, while 1.4
     * has its own. Null or any other string throws IllegalArgumentException.
     */
    static SpecExporter getInstance(String version) {
        if (Arrays.asList("1.1", "1.2", "1.3").contains(version))
            return new SpecExporterImpl(version);
        else if ("1.4".equals(version))
            return new SpecExporter14();
        throw new IllegalArgumentException("Version " + version +
                " is not supported. Please use one of: 1.1, 1.2, 1.3, 1.4");
    }
    
    interface ToolComponentInfo {
    	
    	/**
    	 * @return Full name of the tool component.
    	 */
    	String getName();
    	
    	/**
    	 * @return Normalized version of the tool component.
    	 */
    	String getNormalizedVersionString();
    	
    	/**
    	 * @return Release date of the tool component.
    	 */
    	String getReleaseDate();
    	
    }
}
