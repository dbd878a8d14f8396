package ct.xml.services;

import ct.xml.XmlNode;

import java.io.File;

/**
 * Reads, creates and validates XML trees.
 */
public interface XmlTreeService {

    /**
     * The kinds of tree this service builds.
     */
    enum Kind {JDOM}

    /**
     * Receives each warning, error and fatal error of a validation.
     */
    interface ParserMessageHandler {
        void handleParserMessage(String message);
    }

    /**
     * Parses the file and gives its root element.
     */
    XmlNode load(Kind kind, File file);

    /**
     * Gives the root element of a new document.
     */
    XmlNode create(Kind kind, String rootName);

    /**
     * Validates the file against the DTD file, although the file itself names no DOCTYPE. Every
     * message of the validation goes to the handler.
     *
     * @return true when the validation gave no message
     */
    boolean isValidAgainstDTD(File xmlFile, File dtdFile, ParserMessageHandler handler);
}
