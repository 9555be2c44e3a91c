package com.melvitro.hl7.client;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.ADT_A05;
import ca.uhn.hl7v2.model.v25.message.QBP_Q21;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.hl7v3.util.Hl7V2MsgIDGenerator;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.util.DemogField;
import com.melvitro.hl7.util.PatientID;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the HL7 v2.5 messages that the clients send: the PIX update notification (ADT^A31, IHE ITI-10),
 * the PIX query (QBP^Q23, ITI-9) and the PDQ query (QBP^Q22, ITI-21), from the sending and receiving
 * application and facility given at construction. A value with '^' fills the components of MSH-3 to MSH-6.
 */
public class HL7Client {
	public static final String VERSION = "2.5";

	private String sndAppl;
	private String sndFac;
	private String recAppl;
	private String recFac;

	public HL7Client(String sndAppl, String sndFac, String recAppl, String recFac) {
		this.sndAppl = sndAppl;
		this.sndFac = sndFac;
		this.recAppl = recAppl;
		this.recFac = recFac;
	}

	/**
	 * ADT^A31 carrying the given identifiers in PID-3; as ITI-10 wants, PID-5 is a single space and PV1-2 is N.
	 */
	public Message createADT_A31(PatientID[] ids) throws HL7Exception {
		ADT_A05 out = new ADT_A05();
		Terser t = setMSH(out, "ADT", "A31", "ADT_A05");
		t.set("/EVN-1", "A31");
		t.set("/EVN-2", t.get("/MSH-7"));
		Segment pid = out.getPID();
		for (int i = 0; i < ids.length; i++) {
			Terser.set(pid, 3, i, 1, 1, ids[i].getId());
			setDomain(pid, 3, i, ids[i].getDomainNamespaceId(), ids[i].getDomainUniversalId(), ids[i].getDomainUniversalIdType());
			Terser.set(pid, 3, i, 5, 1, ids[i].getIdType());
		}
		t.set("/PID-5", " ");
		t.set("/PV1-2", "N");
		return out;
	}

	/**
	 * QBP^Q22: QPD-3 holds one "@PID.field.component^value" per search value of the patient, QPD-5 the
	 * algorithm, QPD-8 the domains to return; RCP-2 limits the number of answers when maxresults > 0.
	 */
	public Message createQBP_Q22(String uniqueQueryTag, PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned,
			int maxresults, String algorithm, String mqnIdentifier, String mqnText, String mqnCodSys) throws HL7Exception {
		QBP_Q21 out = new QBP_Q21();
		Terser t = setQuery(out, "Q22", uniqueQueryTag, "IHE PDQ Query", mqnIdentifier, mqnText, mqnCodSys);
		Segment qpd = out.getQPD();
		DemogField[] fields = searchPatient != null ? HL72DTO.mapPixPatient2PDQQueryFields(searchPatient) : new DemogField[0];
		for (int i = 0; i < fields.length; i++) {
			Terser.set(qpd, 3, i, 1, 1, fields[i].getField());
			Terser.set(qpd, 3, i, 2, 1, fields[i].getValue());
		}
		Terser.set(qpd, 5, 0, 1, 1, algorithm);
		setDomains(qpd, 8, domainsreturned);
		if (maxresults > 0) {
			t.set("/RCP-2-1", String.valueOf(maxresults));
			t.set("/RCP-2-2-1", "RD");
		}
		return out;
	}

	/**
	 * QBP^Q23: QPD-3 is the patient's id in its assigning authority, QPD-4 the domains to return (all when none).
	 */
	public Message createQBP_Q23(String patId, String nameSpace, String authUnivId, String authUnivType,
			IdentityDomainDto[] returnDomains, String mqnIdentifier, String mqnText, String mqnCodSys) throws HL7Exception {
		QBP_Q21 out = new QBP_Q21();
		Terser t = setQuery(out, "Q23", null, "IHE PIX Query", mqnIdentifier, mqnText, mqnCodSys);
		Segment qpd = out.getQPD();
		Terser.set(qpd, 3, 0, 1, 1, patId);
		setDomain(qpd, 3, 0, nameSpace, authUnivId, authUnivType);
		setDomains(qpd, 4, returnDomains);
		return out;
	}

	private Terser setQuery(Message out, String event, String tag, String queryName,
			String mqnIdentifier, String mqnText, String mqnCodSys) throws HL7Exception {
		Terser t = setMSH(out, "QBP", event, "QBP_Q21");
		t.set("/QPD-1-1", mqnIdentifier != null ? mqnIdentifier : queryName);
		t.set("/QPD-1-2", mqnText);
		t.set("/QPD-1-3", mqnCodSys);
		t.set("/QPD-2", tag != null ? tag : "QRY-" + t.get("/MSH-10"));
		t.set("/RCP-1", "I");
		return t;
	}

	private Terser setMSH(Message out, String type, String event, String structure) throws HL7Exception {
		Terser t = new Terser(out);
		t.set("/MSH-1", "|");
		t.set("/MSH-2", "^~\\&");
		setComponents(t, "/MSH-3", sndAppl);
		setComponents(t, "/MSH-4", sndFac);
		setComponents(t, "/MSH-5", recAppl);
		setComponents(t, "/MSH-6", recFac);
		t.set("/MSH-7", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		t.set("/MSH-9-1", type);
		t.set("/MSH-9-2", event);
		t.set("/MSH-9-3", structure);
		t.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID());
		t.set("/MSH-11", "P");
		t.set("/MSH-12", VERSION);
		return t;
	}

	private static void setComponents(Terser t, String field, String value) throws HL7Exception {
		if (value == null)
			return;
		String[] parts = value.split("\\^");
		for (int i = 0; i < parts.length; i++)
			t.set(field + "-" + (i + 1), parts[i]);
	}

	private static void setDomains(Segment qpd, int field, IdentityDomainDto[] domains) throws HL7Exception {
		for (int i = 0; domains != null && i < domains.length; i++)
			setDomain(qpd, field, i, domains[i].getAuthNamespaceID(), domains[i].getAuthUniversalID(), domains[i].getAuthUniversalIDType());
	}

	/** The assigning authority (CX-4) of a repetition: namespace & universal id & universal id type. */
	private static void setDomain(Segment s, int field, int rep, String nameSpace, String univId, String univIdType) throws HL7Exception {
		Terser.set(s, field, rep, 4, 1, nameSpace);
		Terser.set(s, field, rep, 4, 2, univId);
		Terser.set(s, field, rep, 4, 3, univIdType);
	}
}
