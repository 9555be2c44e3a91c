/*
 * Describes one outgoing HL7 connection: the device, its network connection, the receiving
 * application and the receiving facility. The four-argument constructor derives everything else
 * once: a dotted config name, the names as translated by CfgMapper.rplc, and a connection type
 * taken from the translated host name. The setters do not recompute these, so setAppName leaves
 * appNameTranslated and connCfgName as they were. The default constructor leaves every field null
 * and the type V2.
 */
package com.melvitro.hl7.util.forwardQ;

import com.spirit.cfgmapper.CfgMapper;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.archive.log.ArchiveLogMessage;

public class SpiritHL7ConnectionCfg {

    private HL7Device hl7Device;

    private HL7NetworkConnection hl7Conn;

    private String appName;

    private String appNameTranslated;

    private String recFac;

    private String recFacTranslated;

    private String connCfgName;

    public enum Hl7ConnectionType{V2,V3,V2_HTTP_PLAIN,CURL};

    /**
     * Stays V2 unless the constructor finds one of the known host name prefixes.
     */
    private Hl7ConnectionType connectionType = Hl7ConnectionType.V2;

    public SpiritHL7ConnectionCfg(HL7Device hl7Device, HL7NetworkConnection hl7Conn, String appName,String recFac) {

        this.hl7Device = hl7Device;

        this.hl7Conn = hl7Conn;

        this.appName = appName;

        this.recFac = recFac;

        connCfgName = _buildCfgString();

        appNameTranslated = CfgMapper.rplc(appName);

        recFacTranslated = CfgMapper.rplc(recFac);

        // The translated host name picks the type: a host starting with "http" gives V3,
        // "plain_http" gives V2_HTTP_PLAIN, "curl" gives CURL, and any other value keeps V2.
        if (hl7Conn.getHL7HostnameTranslated().startsWith("http")){
            connectionType = Hl7ConnectionType.V3;
        }else if (hl7Conn.getHL7HostnameTranslated().startsWith("plain_http")){
            connectionType = Hl7ConnectionType.V2_HTTP_PLAIN;
        }else if (hl7Conn.getHL7HostnameTranslated().startsWith("curl")){
            connectionType = Hl7ConnectionType.CURL;
        }

    }

    public SpiritHL7ConnectionCfg() {

        super();

    }

    public String getAppName() {

        return appName;

    }

    public void setAppName(String appName) {

        this.appName = appName;

    }

    public HL7NetworkConnection getHl7Conn() {

        return hl7Conn;

    }

    public void setHl7Conn(HL7NetworkConnection hl7Conn) {

        this.hl7Conn = hl7Conn;

    }

    public HL7Device getHl7Device() {

        return hl7Device;

    }

    public void setHl7Device(HL7Device hl7Device) {

        this.hl7Device = hl7Device;

    }

    public String getConnCfgName() {

        return connCfgName;

    }

    public void setConnCfgName(String connCfgName) {

        this.connCfgName = connCfgName;

    }

    /**
     * Joins the given names as they are; unlike _buildCfgString it puts nothing in place of a
     * blank application name.
     */
    public static String buildCfgString(String hl7Device, String hl7Conn, String appName) {

        return hl7Device + "." + hl7Conn + "." + appName;

    }

    private String _buildCfgString() {

        // For example, device "ADT", connection "c1" and app "LAB" give "ADT.c1.LAB", while a null
        // or blank app gives "ADT.c1..noApp".
        return hl7Device.getHL7DeviceName() + "." + hl7Conn.getCN() + "." + (appName == null || appName.trim().length()==0 ? ".noApp" : appName);

    }

    public String toString() {

        StringBuffer sb = new StringBuffer("\r\n");

        sb.append("     HL7ConnectionName = " + connCfgName + "\r\n");

        if (hl7Conn != null) {

            sb.append("     ConnName:" + hl7Conn.getCN() + ", ");
            sb.append("host:" + hl7Conn.getHL7Hostname() + ", ");
            sb.append("transHost:" + hl7Conn.getHL7HostnameTranslated() + ", ");
            sb.append("connectionType: "+connectionType+",");

            sb.append("port:" + hl7Conn.getHL7Port() + ", ");
            sb.append("encrypted:" + hl7Conn.isHL7Encrypted());

            // Lists the cipher suites only when the connection has at least one.
            if (hl7Conn.getHL7CipherSuite().length != 0) {

                sb.append("\n     CipherSuite:");

                for (int i = 0; i < hl7Conn.getHL7CipherSuite().length; i++) {

                    sb.append(hl7Conn.getHL7CipherSuite()[i] + ", ");

                }

            }

            sb.append("\n");

        } else {

            // Reached only when hl7Conn is null, so this line prints "hl7Conn = null".
            sb.append("     hl7Conn = " + hl7Conn + "\r\n");

        }

        return sb.toString();

    }

    public void logSettings(ArchiveLogMessage log) {

        log.addFine(" ------------------------------- SpiritHL7ConnectionCfg --------------------------");

        log.addFinest(" HL7ConnectionNode = " + connCfgName);

    }

    public String getRecFac() {

        return recFac;

    }

    public void setRecFac(String recFac) {

        this.recFac = recFac;

    }

    public String getAppNameTranslated() {

        return appNameTranslated;

    }

    public String getRecFacTranslated() {

        return recFacTranslated;

    }

    public boolean isV3Connection(){
        return connectionType==Hl7ConnectionType.V3;
    }

    public boolean isV2Connection(){
        return connectionType==Hl7ConnectionType.V2;
    }

    public boolean isPlainHttpConnection(){
        return connectionType==Hl7ConnectionType.V2_HTTP_PLAIN;
    }

    public boolean isCurlConnection(){
        return connectionType==Hl7ConnectionType.CURL;
    }

    public String getV2PlainHttpUrl(){

        return hl7Conn.getHL7HostnameTranslated().replaceAll("plain_","").trim();
    }

    public Hl7ConnectionType getConnectionType() {
        return connectionType;
    }
}
