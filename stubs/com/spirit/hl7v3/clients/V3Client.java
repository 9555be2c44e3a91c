/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.ssl.SSLConfiguration;
import com.spirit.hl7v3.ws.common.V3Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the v3 web service clients: sends a v3 message as SOAP 1.2 over HTTP(S) POST to the endpoint (with
 * WS-Addressing Action, MessageID, ReplyTo and To headers) and reads the v3 message of the answer. The client is its
 * own port: its request context holds the endpoint address and extra HTTP headers (MessageContext.HTTP_REQUEST_HEADERS).
 */
public abstract class V3Client implements BindingProvider {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

	/**
	 * Of the standard JAX-WS request context properties, only ENDPOINT_ADDRESS_PROPERTY (read in
	 * getEndpoint) and MessageContext.HTTP_REQUEST_HEADERS (read in send) have any effect here.
	 * Others such as USERNAME_PROPERTY and PASSWORD_PROPERTY are stored but ignored in this stub,
	 * unlike a JAX-WS proxy, which uses them for HTTP basic authentication.
	 */
	private final Map<String, Object> requestContext = new HashMap<String, Object>();
	private final Map<String, Object> responseContext = new HashMap<String, Object>();
	private final SoapLoggingHandler soapLoggingHandler = new SoapLoggingHandler();
	private SSLConfiguration sslConfiguration;
	private boolean auditEnabled;
	private AuditClientConfiguration auditConfiguration;

	public URL getEndpoint() {
		Object address = requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
		try {
			return address == null ? null : new URL(address.toString());
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException("Bad endpoint address " + address, e);
		}
	}

	public void setEndpoint(URL endpoint) {
		requestContext.put(ENDPOINT_ADDRESS_PROPERTY, endpoint.toExternalForm());
	}

	public void setSSLConfiguration(SSLConfiguration sslConfiguration) {
		this.sslConfiguration = sslConfiguration;
	}

	public void setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	public void setAuditConfiguration(AuditClientConfiguration auditConfiguration) {
		this.auditConfiguration = auditConfiguration;
	}

	public SoapLoggingHandler getSoapLoggingHandler() {
		return soapLoggingHandler;
	}

	public BindingProvider getPIXManagerPort() {
		return this;
	}

	public BindingProvider getPDQSupplierPort() {
		return this;
	}

	public BindingProvider getPEConsumerPort() {
		return this;
	}

	public BindingProvider getPIXConsumerPort() {
		return this;
	}

	public Map<String, Object> getRequestContext() {
		return requestContext;
	}

	public Map<String, Object> getResponseContext() {
		return responseContext;
	}

	/**
	 * This stub always throws, whereas a JAX-WS proxy returns its Binding, which for a SOAP port
	 * is a SOAPBinding whose handler chain can be read and set.
	 */
	public Binding getBinding() {
		throw new UnsupportedOperationException("SOAP 1.2 over HTTP, no JAX-WS binding");
	}

	/**
	 * This stub throws in both overloads, whereas a JAX-WS proxy of a SOAP over HTTP port returns
	 * an endpoint reference for its endpoint address.
	 */
	public EndpointReference getEndpointReference() {
		throw new UnsupportedOperationException("no endpoint reference");
	}

	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
		throw new UnsupportedOperationException("no endpoint reference");
	}

	/** Sends the message with the SOAP action (e.g. urn:hl7-org:v3:PRPA_IN201301UV02) and returns the answer. */
	@SuppressWarnings("unchecked")
	protected <T> T send(Object request, Class<T> responseType, String action) throws HL7ClientException {
		URL endpoint = getEndpoint();
		if (endpoint == null)
			throw new HL7ClientException("No endpoint set for " + action);
		String outcome = "8";
		try {
			byte[] body = serialize(envelope(request, action, endpoint));
			soapLoggingHandler.log("SOAP request to " + endpoint, body);
			HttpURLConnection c = (HttpURLConnection) endpoint.openConnection();
			if (c instanceof HttpsURLConnection && sslConfiguration != null)
				sslConfiguration.configure((HttpsURLConnection) c);
			c.setConnectTimeout(30000);
			c.setReadTimeout(120000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + action + "\"");
			Map<String, List<String>> headers = (Map<String, List<String>>) requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
			if (headers != null)
				for (Map.Entry<String, List<String>> h : headers.entrySet())
					for (String v : h.getValue())
						c.addRequestProperty(h.getKey(), v);
			try (OutputStream o = c.getOutputStream()) {
				o.write(body);
			}
			int status = c.getResponseCode();
			responseContext.put(MessageContext.HTTP_RESPONSE_CODE, status);
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in == null)
				throw new HL7ClientException("HTTP " + status + " from " + endpoint);
			byte[] answer;
			try {
				answer = in.readAllBytes();
			} finally {
				in.close();
			}
			soapLoggingHandler.log("SOAP response (HTTP " + status + ") from " + endpoint, answer);
			Element content = bodyContent(answer);
			if (content == null)
				throw new HL7ClientException("HTTP " + status + ": no SOAP body from " + endpoint);
			if (SOAP.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
				Node reason = content.getElementsByTagNameNS(SOAP, "Text").item(0);
				throw new HL7ClientException("SOAP fault from " + endpoint + ": " + (reason == null ? content.getTextContent() : reason.getTextContent()));
			}
			T result = context(responseType).createUnmarshaller().unmarshal(content, responseType).getValue();
			outcome = "0";
			return result;
		} catch (HL7ClientException e) {
			throw e;
		} catch (Exception e) {
			throw new HL7ClientException("Call of " + endpoint + " (" + action + ") failed: " + e, e);
		} finally {
			if (auditEnabled && auditConfiguration != null)
				audit(action, endpoint, outcome);
		}
	}

	private static JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext c = CONTEXTS.get(type);
		if (c == null)
			CONTEXTS.put(type, c = JAXBContext.newInstance(type));
		return c;
	}

	private Document envelope(Object request, String action, URL endpoint) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().newDocument();
		Element envelope = add(doc, SOAP, "soap:Envelope");
		Element header = add(envelope, SOAP, "soap:Header");
		Element a = add(header, WSA, "wsa:Action");
		a.setAttributeNS(SOAP, "soap:mustUnderstand", "true");
		a.setTextContent(action);
		add(header, WSA, "wsa:MessageID").setTextContent("urn:uuid:" + UUID.randomUUID());
		add(add(header, WSA, "wsa:ReplyTo"), WSA, "wsa:Address").setTextContent(WSA + "/anonymous");
		add(header, WSA, "wsa:To").setTextContent(endpoint.toExternalForm());
		Element body = add(envelope, SOAP, "soap:Body");
		context(request.getClass()).createMarshaller().marshal(request, body);
		if (request instanceof V3Message)
			for (Pair<String, String> p : ((V3Message) request).getUpdatableFields())
				update((Element) body.getFirstChild(), p.getFirst(), p.getSecond());
		return doc;
	}

	private static Element add(Node parent, String ns, String name) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(doc.createElementNS(ns, name));
	}

	/**
	 * Sets what a path of the message points at, e.g. /&#42;/controlActProcess/subject/registrationEvent/custodian/
	 * assignedEntity/id/@root: missing elements are added (in the namespace of their parent); a null value removes
	 * the attribute and adds nothing.
	 */
	static void update(Element root, String path, String value) {
		String[] steps = path.replaceFirst("^/+", "").split("/");
		if (!"*".equals(steps[0]) && !steps[0].equals(root.getLocalName()))
			return;
		Element e = root;
		for (int i = 1; i < steps.length; i++) {
			if (steps[i].startsWith("@")) {
				if (value == null)
					e.removeAttribute(steps[i].substring(1));
				else
					e.setAttribute(steps[i].substring(1), value);
				return;
			}
			Element child = null;
			for (Node n = e.getFirstChild(); n != null && child == null; n = n.getNextSibling())
				if (n instanceof Element && steps[i].equals(n.getLocalName()))
					child = (Element) n;
			if (child == null) {
				if (value == null)
					return;
				child = add(e, e.getNamespaceURI(), e.getPrefix() == null ? steps[i] : e.getPrefix() + ":" + steps[i]);
			}
			e = child;
		}
		if (value != null)
			e.setTextContent(value);
	}

	private static byte[] serialize(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static Element bodyContent(byte[] answer) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Node body = f.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getElementsByTagNameNS(SOAP, "Body").item(0);
		for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** Sends an RFC 3881 audit message of the call (an export to the endpoint) to the audit repository over UDP syslog. */
	private void audit(String action, URL endpoint, String outcome) {
		String xml = "<AuditMessage><EventIdentification EventActionCode=\"R\" EventDateTime=\"" + OffsetDateTime.now()
				+ "\" EventOutcomeIndicator=\"" + outcome + "\"><EventID code=\"110106\" codeSystemName=\"DCM\" displayName=\"Export\"/>"
				+ "<EventTypeCode code=\"" + esc(action) + "\" codeSystemName=\"HL7v3 interaction\"/></EventIdentification>"
				+ "<ActiveParticipant UserID=\"" + esc(auditConfiguration.getAuditSourceIdentifier()) + "\" UserIsRequestor=\"true\"/>"
				+ "<ActiveParticipant UserID=\"" + esc(endpoint.toExternalForm()) + "\" UserIsRequestor=\"false\" NetworkAccessPointID=\""
				+ esc(endpoint.getHost()) + "\" NetworkAccessPointTypeCode=\"1\"/><AuditSourceIdentification AuditEnterpriseSiteID=\""
				+ esc(auditConfiguration.getEntrepriseIdentifier()) + "\" AuditSourceID=\"" + esc(auditConfiguration.getAuditSourceIdentifier())
				+ "\"/></AuditMessage>";
		byte[] syslog = ("<85>1 " + OffsetDateTime.now() + " - " + esc(auditConfiguration.getAuditSourceIdentifier()).replace(' ', '_')
				+ " - IHE+RFC-3881 - " + xml).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(syslog, syslog.length, InetAddress.getByName(auditConfiguration.getAuditRepositoryConfiguration().getHost()),
					auditConfiguration.getAuditRepositoryConfiguration().getPort()));
		} catch (Exception e) {
			soapLoggingHandler.log("Audit message not sent (" + e + ")", syslog);
		}
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
