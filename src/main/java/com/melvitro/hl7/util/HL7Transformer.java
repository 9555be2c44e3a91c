package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.PipeParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import net.sf.saxon.TransformerFactoryImpl;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * This class allows for transformation of HL7 messages based on given stylesheets. The stylesheets are
 * standard XSLT stylesheets written in XML. Its root XML element is called "stylesheet". When making transformations, the
 * HL7 message is internally represented as XML in conformance with the HL7 XSD schema. Thus, transformations always
 * rely on the template of that XSD. By using standard XSLT sylesheets, transformations are performed in a HL7 version
 * (2.3.1, 2.5, ...) neutral way.
 *
 */
public class HL7Transformer {

    // create a cached factory for immediate use
    private static TransformerFactoryImpl TRANSFORMER_FACTORY = new TransformerFactoryImpl();

    /*
     * Applies the given stylesheet to the given HL7 message. Meant to be a one-line convenience method.
     *
     * @param hl7Msg HL7 message to perform transformation on.
     *
     * @param stylesheet Stylesheet to do transformation per.
     *
     * @return The result of the transformation.
     *
     * @throws TransformerException Thrown if something goes wrong during the actual transform.
     * @throws HL7Exception Thrown if something goes wrong during parsinmg/encoding of HL7 messages.
     * @throws JDOMException Thrown if something else goes wrong during the actual transform.
     */
    public static Message applyStylesheet(Message hl7Msg, Document stylesheet)
            throws TransformerException, HL7Exception, JDOMException {
        // convert message to a internal JDOM XML representation
        Document document = toDocument(hl7Msg);

        // "urn:hl7-org:v2xml" is the default XML namespace found in all hapi generated
        // XML messages.
        setDocumentNamespace(document, "urn:hl7-org:v2xml", null);

        // perform transformation
        Document res = applyStylesheet(document, stylesheet);

        // convert back to HL7 message representation
        return toHL7Message(res, hl7Msg.getVersion());
    }

    /*
     * Applies the given stylesheet to the given HL7 message. Meant to be a one-line convenience method.
     *
     * @param hl7Msg HL7 message to perform transformation on.
     *
     * @param stylesheet Stylesheet to do transformation per.
     *
     * @return The result of the transformation.
     *
     * @throws TransformerException Thrown if something goes wrong during the actual transform.
     * @throws HL7Exception Thrown if something goes wrong during parsing / encoding of HL7 messages.
     * @throws JDOMException Thrown if something else goes wrong during the actual transform.
     */
    public static Message applyStylesheet(Message hl7Msg, org.w3c.dom.Document stylesheet)
            throws TransformerException, HL7Exception, JDOMException {
        return applyStylesheet(hl7Msg, new DOMBuilder().build(stylesheet));
    }

    /*
     * Applies the given stylesheet to the given document. Meant to be a one-line convenience method.
     *
     * @param document Document to perform transformation on.
     *
     * @param stylesheet Stylesheet to do transformation per.
     *
     * @return The result of the transformation.
     */
    private static Document applyStylesheet(Document document, Document stylesheet) throws TransformerException {
        Transformer transformer = TRANSFORMER_FACTORY.newTransformer(new JDOMSource(stylesheet));

        // transform
        JDOMResult result = new JDOMResult();
        transformer.transform(new JDOMSource(document), result);

        Document docResult = result.getDocument();
        return docResult.getDocument();
    }

    /**
     * Converts a HL7 Message into its JDOM representation.
     *
     * @param hl7Msg HL7 message to convert.
     *
     * @return Document representation of the HL7 message.
     *
     * @throws HL7Exception Thrown if the message cannot be converted.
     */
    private static Document toDocument(Message hl7Msg) throws HL7Exception {
        return new DOMBuilder().build(new DefaultXMLParser().encodeDocument(hl7Msg));
    }

    /**
     * Converts a Document into its Message representation.
     *
     * @param document Document to convert.
     * @param version HL7 message version to parse with.
     *
     * @return HL7 message representation of the Document.
     *
     * @throws HL7Exception Thrown if the Document cannot be converted.
     * @throws JDOMException Thrown if something else goes wrong during conversion. This may be thrown by the
     *             DOMOutputter itself so there is no guarentee that this could be converted to an HL7Exception.
     */
    private static Message toHL7Message(Document document, String version) throws HL7Exception, JDOMException {
        return new DefaultXMLParser().parseDocument(new DOMOutputter().output(document), version);
    }

    /**
     * Changes the namespace associated to HL7EDI documents. The namespace of a document cannot be changed by altering
     * the root-elements namespace, since all elements created after the namespace-change will still be bound to the
     * default namespace "". This method iterates the given Document-tree and sets the new namespace for all elements,
     * attributes and child-elements.
     *
     * @param document Document to set namespace for.
     * @param newNamespace Namespace to set.
     * @param prefix Prefix to use. This is ignored if the given prefix is <code>null</code>.
     */
    private static void setDocumentNamespace(Document document, String newNamespace, String prefix) {
        Namespace ns = null;
        if (prefix == null) {
            ns = Namespace.getNamespace(newNamespace);
        } else {
            ns = Namespace.getNamespace(prefix, newNamespace);
        }
        setNamespace(document.getRootElement(), ns);
    }

    /**
     * Sets the namespace of an XML tree recursively, beginning at the given root-element.
     *
     * @param root Root-element to begin with.
     * @param namespace Namespace to use.
     */
    private static void setNamespace(Element root, Namespace namespace) {
        if (root != null) {
            // make the given namespace the element's namespace
            root.setNamespace(namespace);

            // we now also have to set the attributes' and children's namespace recursively
            if (root.getAttributes() != null) {
                for (Object obj : root.getAttributes()) {
                    if (obj instanceof Attribute) {
                        ((Attribute) obj).setNamespace(namespace);
                    }
                }
            }

            if (root.getChildren() != null) {
                for (Object obj : root.getChildren()) {
                    if (obj instanceof Element) {
                        setNamespace((Element) obj, namespace);
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        try {
            SAXBuilder builder = new SAXBuilder();
            Document stylesheet = builder.build("/Users/user1/Downloads/ELGA_Marital_Status.xsl");
            String msgContent = readHL7File("/Users/user1/Downloads/Hl7MessageForCDAAdapter.txt");
            System.out.println(msgContent);
            PipeParser pipeParser = new PipeParser();
            Message msg = pipeParser.parse(msgContent);
            long millis = System.currentTimeMillis();
            Message msg2 = applyStylesheet(msg, stylesheet);
            System.out.println("conversion took " + (System.currentTimeMillis() - millis));
            System.out.println(pipeParser.encode(msg2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readHL7File(String fileName) {
        StringBuffer stringBuffer = new StringBuffer("");
        try {
            BufferedReader in = new BufferedReader(
                    new FileReader(fileName));
            String str;
            while ((str = in.readLine()) != null) {
                stringBuffer.append(str);
                stringBuffer.append("\r");
            }
            in.close();
        } catch (IOException e) {
        }
        return stringBuffer.toString();
    }

}
