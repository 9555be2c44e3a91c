/*
 * Handles an incoming HL7 v2 message by passing it to a notification bean found through JNDI, and
 * returns that bean's response. The bean gets both the receiving device's configuration and the
 * configuration looked up for the named PIX device. Failures other than ApplicationException are
 * rewrapped, so callers only ever see that one exception type.
 */
package com.melvitro.hl7.applications.pix;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.melvitro.hl7.server.interfaces.PixNotifyLocal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class PixNotificationT extends DefaultApplication {
    private HL7Device device_config = null;
    private String device_config_of_pix = null;

    public PixNotificationT(HL7Device deviceConfiguration, String pixDeviceName) throws ApplicationException {
        this.device_config = deviceConfiguration;
        this.device_config_of_pix = pixDeviceName;
    }

    /**
     * Processes an incoming message and returns the appropriate response.
     *
     * @param in The message to process.
     * @return The processed response.
     * @throws ApplicationException if there is an error.
     */
    public Message processMessage(Message in) throws ApplicationException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:1099");

        try {
            // The PIX device is resolved by name on each call rather than in the constructor. So a
            // name that does not resolve only surfaces when a message arrives.
            HL7Device device_config_pix = new HL7DeviceManager().getDeviceForName(device_config_of_pix);
            // get EJB
            Context cont = new InitialContext();
            Object obj = cont.lookup("java:global/hl7/pixnotify");
            // narrow converts the looked-up object to the local interface; a wrong binding throws
            // here and is rewrapped below.
            PixNotifyLocal erm = (PixNotifyLocal) PortableRemoteObject.narrow(obj, PixNotifyLocal.class);

            Message ret = erm.processMessage(in, device_config, device_config_pix);
            return ret;
        } catch (ApplicationException e) {
            throw e;
        } catch (Throwable e) {
            // The wrapper keeps the original message and stack trace, but the original exception
            // is not attached as its cause.
            ApplicationException ae = new ApplicationException(e.getMessage());
            ae.setStackTrace(e.getStackTrace());
            throw ae;
        }
    }
}
