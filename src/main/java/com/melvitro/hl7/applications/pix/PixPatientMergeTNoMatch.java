/*
 * Forwards an incoming HL7 v2 message to a patient-merge bean looked up through JNDI and returns
 * the bean's response unchanged. The bean receives the receiving device's configuration and a
 * fixed true flag.
 */
package com.melvitro.hl7.applications.pix;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.hl7.server.interfaces.PixPatientMergeLocal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class PixPatientMergeTNoMatch extends DefaultApplication {
    private HL7Device device_config = null;

    public PixPatientMergeTNoMatch(HL7Device deviceConfiguration) throws ApplicationException {
        this.device_config = deviceConfiguration;
    }

    /**
     * Processes an incoming message and returns the appropriate response.
     *
     * @param in The message to process.
     * @return The processed response.
     * @throws ApplicationException if there is an error.
     */
    public Message processMessage(Message in) throws ApplicationException {
        // This environment table is built but never passed to InitialContext, so the lookup uses
        // the default naming context.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:1099");

        try {
            // get EJB
            Context cont = new InitialContext();
            // The bean is looked up again for every message; nothing is cached between calls.
            Object obj = cont.lookup("java:global/hl7/pixmerge");
            PixPatientMergeLocal erm = (PixPatientMergeLocal) PortableRemoteObject.narrow(obj,
                    PixPatientMergeLocal.class);

            // This handler always passes true as the third argument.
            Message ret = erm.processMessage(in, device_config, true);
            return ret;
        } catch (ApplicationException e) {
            // ApplicationException from the bean propagates unchanged, while any other Throwable
            // is wrapped below with its message and stack trace.
            throw e;
        } catch (Throwable e) {
            ApplicationException ae = new ApplicationException(e.getMessage());
            ae.setStackTrace(e.getStackTrace());
            throw ae;
        }
    }

}
