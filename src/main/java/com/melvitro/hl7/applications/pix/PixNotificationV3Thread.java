/*
 * Sends one HL7 v3 PRPA_IN201302UV02 notification to a PIX consumer web service on its own thread
 * and records both the request and the acknowledgement as XML in the given archive log message.
 * All threads share one JAXB context and marshaller, created lazily and used only under the class
 * lock. The log message is written once, in a finally block, whether the send works or not.
 */
package com.melvitro.hl7.applications.pix;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.pixconsumer.PIXConsumerPortType;
import com.spirit.hl7v3.ws.pixconsumer.PIXConsumerService;
import com.spirit.hl7v3.wsdl.WSDLurl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.soap.AddressingFeature;

public class PixNotificationV3Thread extends Thread {
    /**
     * Shared by all instances; created on first use in run and guarded by the class monitor.
     */
    private static JAXBContext jaxbContext = null;
    private static Marshaller marshaller = null;

    PRPAIN201302UV02 notificationMessage;
    ArchiveLogMessage log_message;
    String endpoint;
    String namespace;
    String servicename;

    public PixNotificationV3Thread(PRPAIN201302UV02 notificationMessage,
                                   ArchiveLogMessage log_message, String endpoint, String namespace, String servicename) {
        super();
        this.notificationMessage = notificationMessage;
        this.log_message = log_message;
        this.endpoint = endpoint;
        this.namespace = namespace;
        this.servicename = servicename;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Lazy set-up under the class lock, so two threads starting together create only one
            // context and one marshaller.
            synchronized (PixNotificationV3Thread.class) {
                if (jaxbContext == null) {
                    jaxbContext = JAXBContext.newInstance("com.spirit.hl7v3.ws.pixconsumer");
                }
                if (marshaller == null) {
                    marshaller = jaxbContext.createMarshaller();
                    // Formatted output makes the XML in the log readable.
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf(true));
                }
            }
            // log the message to be sent
            log_message.addInfo("Forwarded V3 Notification to:" + endpoint);
            // Every marshal call takes the class lock because the one marshaller is shared by all
            // threads.
            synchronized (PixNotificationV3Thread.class) {
                marshaller.marshal(notificationMessage, os);
            }
            log_message.addInfo(new String(os.toByteArray()));

            // The WSDL comes from a local URL, and the real target is set by the endpoint override
            // below.
            URL localWSDL = new WSDLurl().getPIXConsumerWSDL();

            PIXConsumerService service = new PIXConsumerService(localWSDL, new QName(namespace, servicename));
            // Adds the WS-Addressing feature, switched on and required, to the SOAP 1.2 port.
            PIXConsumerPortType port = service.getPIXConsumerPortSoap12(new WebServiceFeature[]{new AddressingFeature(true, true)});

            ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);

            // Blocks until the consumer replies; the override set above sends the request to this
            // object's endpoint.
            MCCIIN000002UV01 response = port.pixConsumerPRPAIN201302UV02(notificationMessage);

            // log the response
            os = new ByteArrayOutputStream();
            // A new stream is used so the response XML is not appended to the request XML.
            log_message.addInfo("Received ack from:" + endpoint);
            synchronized (PixNotificationV3Thread.class) {
                marshaller.marshal(response, os);
            }
            log_message.addInfo(new String(os.toByteArray()));

        } catch (Exception e) {
            // Errors are printed and not rethrown, so a failed send ends the thread quietly.
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the log always holds whatever info was added
            // before the point of failure.
            log_message.log();
        }
    }

}
