package ct.xml;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One element of an XML tree. Two nodes are equal when they stand for the same element.
 */
public class XmlNode implements AutoCloseable {

    private final Element element;

    public XmlNode(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getName();
    }

    /**
     * @return the attribute's value, or null when the element has no such attribute
     */
    public String getAttribute(String name) {
        return element.getAttributeValue(name);
    }

    /**
     * A null value leaves the element without the attribute.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    public String getContent() {
        return element.getText();
    }

    /**
     * A null text leaves the element empty.
     */
    public void setContent(String text) {
        element.setText(text);
    }

    /**
     * @return the elements the XPath selects relative to this node, in document order
     */
    public List<XmlNode> getNodes(String xpath) {
        return wrap(XPathFactory.instance().compile(xpath, Filters.element()).evaluate(element));
    }

    /**
     * @return the child elements, as a new list the caller may change
     */
    public List<XmlNode> getChildNodes() {
        return wrap(element.getChildren());
    }

    public XmlNode getFirstChildNode() {
        List<Element> children = element.getChildren();
        return children.isEmpty() ? null : new XmlNode(children.get(0));
    }

    public XmlNode getFirstNode(String name) {
        Element child = element.getChild(name);
        return child == null ? null : new XmlNode(child);
    }

    public XmlNode getParentNode() {
        Element parent = element.getParentElement();
        return parent == null ? null : new XmlNode(parent);
    }

    public XmlNode addChildNode(String name) {
        Element child = new Element(name);
        element.addContent(child);
        return new XmlNode(child);
    }

    /**
     * Writes the whole document this node belongs to, UTF-8 encoded and indented.
     */
    public void saveDoc(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(element.getDocument(), out);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /**
     * The tree lives in memory only, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof XmlNode && ((XmlNode) obj).element == element;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(element);
    }

    private static List<XmlNode> wrap(List<Element> elements) {
        return elements.stream().map(XmlNode::new).collect(Collectors.toCollection(ArrayList::new));
    }
}
