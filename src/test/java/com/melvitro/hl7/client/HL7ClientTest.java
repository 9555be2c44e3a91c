/*
 * Builds PIX (QBP^Q23) and PDQ (QBP^Q22) queries with HL7Client and sends each through wire. It
 * then reads the result with the same QPD command classes a server uses, plus Terser paths for MSH
 * and RCP. A field therefore passes only if it survives ER7 encoding and sits where those commands
 * look.
 */
package com.melvitro.hl7.client;

import static org.junit.Assert.assertEquals;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetQPD4DesiredDomains;
import com.melvitro.hl7.command.GetQPD8DesiredDomains;
import com.melvitro.hl7.command.GetQPDAlgorithm;
import com.melvitro.hl7.command.GetQPDDemographicFields;
import com.melvitro.hl7.command.GetQPDPatientID;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;

import org.junit.Test;

/**
 * The queries that HL7Client builds, sent as ER7 and parsed as the PIX Manager parses them, give the server-side
 * QPD commands the id, domains, search fields and algorithm that the client was given.
 */
public class HL7ClientTest {

	/**
	 * One audit log message per test instance, handed to every QPD command below as its log
	 * argument; no assertion reads it.
	 */
	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), null, LogFactory.getAuditLogger("HL7ClientTest"));

	/**
	 * Encodes the built message to ER7 text and parses that text back. Assertions then see only
	 * what the text form carries, not objects the client set in memory.
	 */
	private static Message wire(Message out) throws Exception {
		GenericParser parser = new GenericParser();
		return parser.parse(parser.encode(out));
	}

	/**
	 * Builds an identity domain from a namespace and a universal id, with the id type fixed to
	 * ISO. ISO is the same type that the queried patient id passes explicitly.
	 */
	private static IdentityDomainDto domain(String ns, String oid) {
		IdentityDomainDto d = new IdentityDomainDto();
		d.setAuthNamespaceID(ns);
		d.setAuthUniversalID(oid);
		d.setAuthUniversalIDType("ISO");
		return d;
	}

	@Test
	public void pixQueryCarriesIdAndWantedDomains() throws Exception {
		HL7Client client = new HL7Client("CONSUMER", "FAC", "PIXMGR", "FAC2");
		// The queried id's authority comes from the namespace, universal id and type arguments,
		// which the PatientID assertion reads back as HOSP&1.2.3&ISO; the three trailing arguments
		// are left null.
		Message in = wire(client.createQBP_Q23("4711", "HOSP", "1.2.3", "ISO",
				new IdentityDomainDto[] { domain("LAB", "1.2.4"), domain("RAD", "1.2.5") }, null, null, null));

		// MSH-9 is read component by component and joined, so a wrong message type, trigger event
		// or structure each fails this one assertion.
		assertEquals("QBP^Q23^QBP_Q21", new Terser(in).get("/MSH-9-1") + "^" + new Terser(in).get("/MSH-9-2") + "^" + new Terser(in).get("/MSH-9-3"));
		assertEquals("IHE PIX Query", new Terser(in).get("/QPD-1-1"));
		PatientID id = new GetQPDPatientID(in, null, log).execute();
		assertEquals("4711^^^HOSP&1.2.3&ISO", id.toHL7String());
		// QPD-4 holds the wanted domains as repetitions in the order given, so RAD, passed second,
		// comes back at index 1.
		PatientID[] wanted = new GetQPD4DesiredDomains(in, null, log).execute();
		assertEquals(2, wanted.length);
		assertEquals("RAD", wanted[1].getDomainNamespaceId());
		assertEquals("1.2.5", wanted[1].getDomainUniversalId());
	}

	@Test
	public void pdqQueryCarriesSearchFieldsAlgorithmAndDomains() throws Exception {
		PixPatientDto search = new PixPatientDto();
		search.setFamilyName("Muster");
		search.setGivenName("Hans");
		HL7Client client = new HL7Client("CONSUMER", "FAC", "PDQSUP", "FAC2");
		// Besides the tag and search demographics, the query takes the wanted domains, a quantity
		// limit of 10 (read back from RCP-2-1) and the algorithm name QARA that GetQPDAlgorithm
		// returns.
		Message in = wire(client.createQBP_Q22("QRY-1", search, new IdentityDomainDto[] { domain("LAB", "1.2.4") },
				10, "QARA", null, null, null));

		// The command returns the search fields keyed by segment name. Its PID entry is a segment,
		// so field 5, repetition 0, components 1 and 2 give family and given name.
		Segment pid = (Segment) new GetQPDDemographicFields(in, log).execute().get("PID");
		assertEquals("Muster", Terser.get(pid, 5, 0, 1, 1));
		assertEquals("Hans", Terser.get(pid, 5, 0, 2, 1));
		assertEquals("QARA", new GetQPDAlgorithm(in, null, log).execute());
		// PDQ wanted domains are read by a QPD-8 command, not the QPD-4 one the PIX test uses.
		assertEquals("1.2.4", new GetQPD8DesiredDomains(in, log).execute()[0].getAuthUniversalID());
		assertEquals("10", new Terser(in).get("/RCP-2-1"));
	}
}
