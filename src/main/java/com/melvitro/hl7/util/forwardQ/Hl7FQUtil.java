/*
 * Sends an HL7 message to its device at once, or queues it for later forwarding. In sync mode the
 * message goes out through the Hl7Send field, which connects, sends and closes on each call. In
 * async mode the message is written as bytes into a ForwardDto tagged with a forward group,
 * inserted through DtoConnect, and a static listener may be told about that group. The static host
 * name and listener are shared by all instances. The per-instance group is set by an async call
 * and is later read by notifyForwardManag.
 */
package com.melvitro.hl7.util.forwardQ;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v2.protocol.TmedLLPWriter;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.helper.AdapterHelperListener;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Vector;
import java.util.logging.Level;

public class Hl7FQUtil {

    /**
     * Shared by every instance; if setGlobalHelperListener was never called, notifyForwardManag
     * can only log a warning.
     */
    private static AdapterHelperListener globalHelperListener = null;

    /**
     * Resolved once on the first async call and then reused for every ForwardDto creation node.
     */
    private static String hostName = null;

    /**
     * Set by each async processMessage call and read by notifyForwardManag, so a notify before any
     * async call finds it null.
     */
    private String threadGr = null;

    private Hl7Send send = new Hl7Send();

    public void processMessage(HL7Device hl7Dev, HL7NetworkConnection hlwNwc, Message msg, String msgType, String sndFac, String sndApp, boolean isSync, boolean notifyFQ,

            ArchiveLogMessage log) throws HL7Exception, Exception {

        // Uses the default group derived from device and connection, with a retry count of 0.
        processMessage(hl7Dev,hlwNwc,msg,msgType,sndFac,sndApp,isSync,notifyFQ, log,null,0);

    }


    public void processMessage(HL7Device hl7Dev, HL7NetworkConnection hlwNwc, Message msg, String msgType, String sndFac, String sndApp, boolean isSync, boolean notifyFQ,

                               ArchiveLogMessage log,String threadGRIn,int initRetry) throws HL7Exception, Exception {

        // Resolved before the sync/async branch, so a device with more than one application name
        // throws before anything is sent or queued.
        String recApp = getAppNameFromDevice(hl7Dev);

        GenericParser genParser = new GenericParser();

        if (log.shouldLog(Level.FINE))

            log.addFine("Hl7FQUtil.processMessage -> received Msg :" + genParser.encode(msg));

        TransactionTimerSwap tms = new TransactionTimerSwap("Hl7FQUtil.processMessage", log);

        if (isSync) {

            log.addInfo("Hl7FQUtil.processMessage -> (SYNC) for Device :"

                        + hl7Dev.getHL7DeviceName() + ", HL7NWC:" + hlwNwc.getCN() + ", sndApp :" + sndApp + ", recApp :" + recApp + ", sndFac :" + sndFac);

            // The receiving facility comes from the device, while the sending values come from the
            // caller.
            sendMsg(msg, new SpiritHL7ConnectionCfg(hl7Dev, hlwNwc, recApp, hl7Dev.getHL7FacilityName()), sndFac, sndApp, log);

        } else {

            TransactionTimer tm = log.addOrCreateTransactionTimer("addMsgToFQ");

            if (threadGRIn==null){

                // For example, device "ADT" on connection "c1" gives group "|SG|ADT-c1".
                threadGr = "|SG|" + hl7Dev.getHL7DeviceName() + "-" + hlwNwc.getCN();

            }else{
                threadGr = threadGRIn;
            }

            // Fills in a missing message type from MSH-9 and makes sure hostName is set before the
            // DTO uses it.
            msgType = init(msgType, msg, log);

            log.addInfo("Hl7FQUtil.processMessage -> (ASYNC) for Device :"

                        + hl7Dev.getHL7DeviceName() + ", HL7NWC:" + hlwNwc.getCN() + ", threadGr:" + threadGr);

            ForwardDto dto = new ForwardDto();

            dto.setForwardGroup(threadGr);

            dto.setOrderStatus("CREATED");

            // For example, message type "ADT_A01" gives forward type "SIMPLE_HL7_FW_ADT_A01".
            dto.setForwardType("SIMPLE_HL7_FW_" + msgType);

            dto.setCreationNode(hostName);

            dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());

            dto.setRetry(initRetry);

            dto.setServiceCfgName(hl7Dev.getHL7DeviceName());

            dto.setDestination(hlwNwc.getCN());
            // Packs both application names into one comma-separated field, sending application
            // first.
            dto.setCalled(sndApp+","+recApp);
            dto.setCalling(sndFac);

            TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();

            llp.setLog(log);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            TmedLLPWriter writer = (TmedLLPWriter)llp.getWriter(out);

            // The encoded message goes through the lower-layer-protocol writer into memory, and
            // the resulting bytes become the queued data file.
            writer.write(genParser.encode(msg));

            dto.setDataFile(out.toByteArray());

            DtoConnect connect = null;

            try {

                connect = new DtoConnect();

                Vector vec = new Vector();

                ForwardDtoHandle handle = new ForwardDtoHandle();

                vec.add(handle);

                handle.setOutPutListener(log);

                connect.create();

                connect.insert(dto, vec);

                if (notifyFQ) {

                    log.addFine("Hl7FQUtil.processMessage -> notify ForwardManag == true >" + dto.getForwardGroup());

                    // Runs only after the insert succeeded, so the listener is not notified about
                    // a record that failed to store.
                    notifyForwardManag(log);

                }

            } finally {

                // Releases the connection whether or not the insert or notify threw.
                if (connect != null)

                    connect.remove();

            }

            tm.stopTimer();

        }

        tms.stopAndReset();

    }


    /**
     * Passes the current group to the global listener and logs a warning instead when either the
     * listener or the group is missing; at FINE level it also logs the elapsed milliseconds.
     */
    public void notifyForwardManag(ArchiveLogMessage log) {

        long stop = System.currentTimeMillis();

        if (log.shouldLog(Level.FINE))

            log.addFine("Hl7FQUtil.notifyForwardManag -> notify for group :" + threadGr);

        AdapterHelperListener listener = getGlobalHelperListener();

        if (listener != null) {

            if (threadGr != null) {

                listener.notifyForwardManag(threadGr);

            } else

                log.addWarn("Hl7FQUtil.notifyForwardManag -> threadGr == null");

        } else

            log

                    .addWarn("Hl7FQUtil.notifyForwardManag -> (globalHelperListener == null) unable to notify ForwardManag for group >"

                            + threadGr);

        if (log.shouldLog(Level.FINE))

            log.addFine("Hl7FQUtil.notifyForwardManag -> done in :" + (System.currentTimeMillis() - stop));

    }

    /**
     * Returns the caller's type unchanged when it is given. Otherwise it joins MSH-9-1 and MSH-9-2
     * with "_", for example "ADT" and "A01" giving "ADT_A01".
     */
    private String init(String msgType, Message in, ArchiveLogMessage log) throws Exception {

        if (msgType == null) {

            Terser teIn = new Terser(in);

            if (log.shouldLog(Level.FINE))

                log.addFine("Hl7FQUtil.processMessage -> msgType == null ... reparse msg .... ");

            msgType = teIn.get("/MSH-9-1") + "_" + teIn.get("/MSH-9-2");

        }

        if (hostName == null) {

            if (log.shouldLog(Level.FINE))

                log.addFine("Hl7FQUtil.processMessage -> hostName == null ... init: InetAddress.getLocalHost().getHostName .... ");

            hostName = InetAddress.getLocalHost().getHostName();

            if (log.shouldLog(Level.FINE))

                log.addFine("Hl7FQUtil.processMessage -> hostName == " + hostName);

        }
        return msgType;
    }

    public static AdapterHelperListener getGlobalHelperListener() {

        return globalHelperListener;

    }

    public static void setGlobalHelperListener(AdapterHelperListener globalHelperListener) {

        Hl7FQUtil.globalHelperListener = globalHelperListener;

    }


    public void sendMsg(Message out, SpiritHL7ConnectionCfg connectCfg, String sndFac, String sndApp, ArchiveLogMessage log) throws Exception {

        if (log.shouldLog(Level.FINE))

            log.addFine("Hl7FQUtil.sendMsg start  .... ");

        long stop = System.currentTimeMillis();

        try {

            // The connection is opened on each call and closed in the finally block below, even
            // when sending fails.
            send.connect(connectCfg, log, "FQ_HL7_CLIENT", "FQ_HL7_SND, CFG<" + connectCfg.getConnCfgName() + ">");

            send.sendHl7(log,connectCfg, out,true,true,sndApp,sndFac);

        } finally {

            send.closeConnection();

        }

        if (log.shouldLog(Level.FINE))

            log.addFine("Hl7FQUtil.sendMsg in  >" + (System.currentTimeMillis() - stop));

    }


    /**
     * A null or empty name array gives "NoApp" and exactly one name is returned as is. Two or more
     * names throw, so a device may carry at most one.
     */
    public static String getAppNameFromDevice(HL7Device hl7Dev) throws Exception {

        String[] appNs = hl7Dev.getHL7ApplicationName();

        String appN = "NoApp";

        if (appNs != null && appNs.length > 0) {

            if (appNs.length > 1) {

                throw new Exception("you can only use ONE AppName in one HL7Device :" + hl7Dev.getHL7DeviceName());

            }

            appN = appNs[0];

        }

        return appN;
    }

    public Hl7Send getSend() {

        return send;

    }

    /**
     * Replaces the sender used by sendMsg, for example to supply one that is already configured.
     */
    public void setSend(Hl7Send send) {

        this.send = send;

    }

}
