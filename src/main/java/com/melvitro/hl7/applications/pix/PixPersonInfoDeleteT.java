package com.melvitro.hl7.applications.pix;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.hl7.server.interfaces.PixDeletePersonInfoLocal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * HAPI application that delegates PIX person info deletion to the
 * <code>PixDeletePersonInfoLocal</code> bean.
 */
public class PixPersonInfoDeleteT extends DefaultApplication {

    /**
     * Device configuration
     */
    private HL7Device device_config = null;

    /**
     * Constructor with configuration
     * @param deviceConfiguration device configuration
     * @throws ca.uhn.hl7v2.app.ApplicationException
     */
    public PixPersonInfoDeleteT(HL7Device deviceConfiguration) throws ApplicationException {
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
            Object obj = cont.lookup("java:global/hl7/pixpersondelete");
            PixDeletePersonInfoLocal erm = (PixDeletePersonInfoLocal) PortableRemoteObject.narrow(obj, PixDeletePersonInfoLocal.class);
            Message ret = erm.processMessage(in, device_config, false);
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
