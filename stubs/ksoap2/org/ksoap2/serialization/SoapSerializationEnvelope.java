/*
 * Stand-in for the part of the ksoap2 library that Mporaba calls; no registry here serves the
 * library. See README.md.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the output SoapObject as a SOAP 1.1 request and reads the response body back into
 * SoapObjects.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Never read in this stub; ksoap2 uses dotNet to choose how the request's namespaces are
     * written.
     */
    public boolean dotNet;
    private SoapObject request;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    /** The result inside the response element, or null when the response element is empty. */
    public Object getResponse() {
        return bodyIn == null || bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }

    /** The request: the output object in the body, its properties as elements in its namespace. */
    public byte[] write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        xml.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.names.get(i);
            xml.append('<').append(name).append('>').append(escape(String.valueOf(request.values.get(i))))
                    .append("</").append(name).append('>');
        }
        xml.append("</").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads a response envelope; the first element of its body becomes the response object. */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element body = firstChild(envelope);
        Element response = body == null ? null : firstChild(body);
        // A Fault ends in an IOException here, unlike ksoap2, which keeps it as a SoapFault that
        // getResponse throws.
        if (response == null || "Fault".equals(response.getLocalName()))
            throw new IOException("SOAP response holds no result");
        bodyIn = read(response);
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstChild(element); child != null; child = skipToElement(child.getNextSibling())) {
            // Leaf text is stored as a String here, where ksoap2 gives a SoapPrimitive.
            object.addProperty(child.getLocalName(), firstChild(child) == null ? child.getTextContent() : read(child));
        }
        return object;
    }

    private static Element firstChild(Element parent) {
        return skipToElement(parent.getFirstChild());
    }

    private static Element skipToElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
