/*
 * Backs XmlTreeService with JDOM2 trees. load parses a file without validation and wraps its root
 * element, and create puts a new root into a fresh Document. isValidAgainstDTD checks a file
 * against a DTD that the file does not reference. The kind argument is never read. Read failures
 * surface as UncheckedIOException, and parse failures in load as IllegalArgumentException carrying
 * the parser's message.
 */
package ct.xml.services;

import ct.xml.XmlNode;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

/**
 * XmlTreeService on JDOM2 trees.
 */
class JdomXmlTreeService implements XmlTreeService {

    @Override
    public XmlNode load(Kind kind, File file) {
        try {
            return new XmlNode(new SAXBuilder().build(file).getRootElement());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        } catch (JDOMException e) {
            throw new IllegalArgumentException("Cannot parse " + file + ": " + e.getMessage(), e);
        }
    }

    @Override
    public XmlNode create(Kind kind, String rootName) {
        Element root = new Element(rootName);
        // Attaching the root to a document matters, because XmlNode.saveDoc writes
        // element.getDocument(), which is null for a detached element.
        new Document(root);
        return new XmlNode(root);
    }

    @Override
    public boolean isValidAgainstDTD(File xmlFile, File dtdFile, ParserMessageHandler handler) {
        // The file names no DOCTYPE, so it is parsed once, given one that points at the DTD and
        // parsed again with validation. The validation's errors do not stop that parse, so every
        // message reaches the handler.
        boolean[] valid = {true};
        SAXBuilder validatingBuilder = new SAXBuilder(XMLReaders.DTDVALIDATING);
        validatingBuilder.setErrorHandler(new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) {
                // Any message, even a warning, makes the result false, matching the promise of
                // true only when there are no messages.
                valid[0] = false;
                handler.handleParserMessage(e.getMessage());
            }

            @Override
            public void error(SAXParseException e) {
                // fatalError is left to DefaultHandler, which throws, so the parse ends in the
                // catch below.
                warning(e);
            }
        });
        try {
            Document document = new SAXBuilder().build(xmlFile);
            document.setDocType(new DocType(document.getRootElement().getName(), dtdFile.toURI().toString()));
            // The string reader carries no base location, so the DocType needs the DTD's absolute
            // file URI; the tree built here is discarded.
            validatingBuilder.build(new StringReader(new XMLOutputter(Format.getRawFormat()).outputString(document)));
        } catch (JDOMException | IOException e) {
            // A failure of the first, non-validating parse also gives false, with its one message.
            valid[0] = false;
            handler.handleParserMessage(e.getMessage());
        }
        return valid[0];
    }
}
