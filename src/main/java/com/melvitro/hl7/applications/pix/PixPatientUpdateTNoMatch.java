package com.melvitro.hl7.applications.pix;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.hl7.server.interfaces.PixPatientUpdateLocal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * HAPI application that delegates PIX patient updates to the
 * <code>PixPatientUpdateLocal</code> bean.
 */
public class PixPatientUpdateTNoMatch extends DefaultApplication {

    /**
     * Device configuration
     */
    private HL7Device device_config = null;
    public static String UPDATE_MODE_OVERLAY = "OVERLAY";
    public static String UPDATE_MODE_UPDATE = "UPDATE";

    /**
     * Constructor with configuration
     * @param deviceConfiguration device configuration
     * @throws ca.uhn.hl7v2.app.ApplicationException
     */
    public PixPatientUpdateTNoMatch(HL7Device deviceConfiguration) throws ApplicationException {
        this.device_config = deviceConfiguration;
    }

    /**
     * Process a HL7 message for this service synchronously
     * @param in input HL7 message
     * @return HL7 response message
     * @throws ca.uhn.hl7v2.app.ApplicationException
     */
    public Message processMessage(Message in) throws ApplicationException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:1099");
        try {
            Context cont = new InitialContext();
            Object obj = cont.lookup("java:global/hl7/pixupdate");
            PixPatientUpdateLocal erm = (PixPatientUpdateLocal) PortableRemoteObject.narrow(obj, PixPatientUpdateLocal.class);
            Message ret = erm.processMessage(in, device_config, true);
            return ret;
        } catch (ApplicationException e) {
            throw e;
        } catch (Throwable e) {
            ApplicationException ae = new ApplicationException(e.getMessage());
            ae.setStackTrace(e.getStackTrace());
            throw ae;

        }
    }
}
