/*
 * Gives a new JDOM-backed XmlTreeService on every call.
 */
package ct.xml.services;

public class XmlTreeServiceFactory {

    private XmlTreeServiceFactory() {
    }

    public static XmlTreeService getInstance() {
        return new JdomXmlTreeService();
    }
}
