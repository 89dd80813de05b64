/*
 * Sits in a SAX filter chain and forces every element's namespace URI to one fixed value, or to
 * the empty string (no namespace) when addNamespace is false, by rewriting the uri argument of
 * startElement and endElement. When adding, a single default-namespace mapping (prefix "" to the
 * namespace) is emitted downstream, either from startDocument or from the first
 * startPrefixMapping, and namespaceDeclared keeps it to one.
 */
package de.prinotor.puppetry.controller.filter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class NamespaceFilter
    extends XMLFilterImpl
{
    private String namespace;

    private final boolean addNamespace;

    private boolean namespaceDeclared = false;

    public NamespaceFilter(String namespace, boolean addNamespace) {
        if ( addNamespace ) {
            this.namespace = namespace;
        } else {
            this.namespace = "";
        }

        this.addNamespace = addNamespace;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        if ( addNamespace ) {
            declareNamespace();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        super.startElement(namespace, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(namespace, localName, qName);
    }

    /**
     * The received prefix and uri are never forwarded, so the input's own prefix mappings never
     * reach the next handler.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if ( addNamespace ) {
            declareNamespace();
        }
    }

    private void declareNamespace() throws SAXException {
        if ( addNamespace && !namespaceDeclared ) {
            super.startPrefixMapping("", namespace);
            namespaceDeclared = true;
        }
    }
}
