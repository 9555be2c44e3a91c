/*
 * Runs an integration test against the PIX tables: it drops and recreates them once, then sends
 * one patient through store, lookup, demographic update, duplicate search and delete. Test
 * messages are parsed from pipe-format strings, and the datamodel commands run on them with a
 * shared device and log. Assertions turn identifier lists into sorted "id@authority" sets. A
 * second patient and a potential-duplicate row are added midway, and the later checks depend on
 * the earlier steps having run in this order.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.dto.pix.PotentialDuplicateDto;
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.datamodel.DeletePatient;
import com.melvitro.hl7.command.datamodel.InsertPatient;
import com.melvitro.hl7.command.datamodel.InsertPixs;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.RetrievePatientPksFromPID;
import com.melvitro.hl7.command.datamodel.RetrievePatientsFromIDs;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.UpdatePatientDemog;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.util.DubletManager;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;
import com.spirit.configuration.hl7.dataobjects.HL7Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stores, finds, updates and deletes patients through the datamodel commands on the database pix (plain JDBC). */
public class PixPatientStoreTest {

	/**
	 * Every command shares the same device and log, and the log's audit logger is the one
	 * LogFactory caches under this device name.
	 */
	private final HL7Device device = new HL7Device("DtoTest", "DTO layer test");
	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("DtoTest"), "DtoTest",
			LogFactory.getAuditLogger("DtoTest"));

	@BeforeClass
	public static void createTables() throws Exception {
		// The data source group is configured before any DtoConnect is created.
		DataSourceCfgs.instance().getDsCfgForDtoGroup(2).setEjbConnectValue(2);
		Vector<DTOBaseHandle> handles = new Vector<DTOBaseHandle>(Arrays.asList(new DtoCreatorFacPIX().createHandles()));
		DtoConnect conn = new DtoConnect();
		try {
			conn.create();
			// Dropping and recreating the tables means each run starts with no patients. The
			// finally block releases the connection even if dropping fails.
			conn.dropTables(handles);
			conn.createTables(handles);
		} finally {
			conn.remove();
		}
	}

	/**
	 * A System.nanoTime control ID gives each parsed message its own MSH-10. Segments are joined
	 * by "\r", as the pipe format requires.
	 */
	private static Message adt(String pid) throws Exception {
		return new PipeParser().parse("MSH|^~\\&|APP|FAC|PIX|PIXFAC|20240101120000||ADT^A04|" + System.nanoTime()
				+ "|P|2.3.1\rEVN|A04|20240101120000\r" + pid + "\rPV1||O\r");
	}

	/** As PatientInsertProcedure does it: the patient, then its ids with their domains. */
	private String insert(Message msg) throws Exception {
		PixPatientDto patient = new InsertPatient(msg, device, log).execute();
		// The patient is stored first because its primary key is needed to store the identifiers
		// read from PID-3.
		new InsertPixs(patient.getPk(), new GetPIDPatientIDs(msg, device, log).execute(), device, log).execute();
		return patient.getPk();
	}

	private static TreeSet<String> ids(ArrayList<PixDto> pixs) {
		TreeSet<String> s = new TreeSet<String>();
		for (PixDto pix : pixs) {
			s.add(pix.getPatientID() + "@" + pix.getIdentityDom().getAuthUniversalID());
		}
		return s;
	}

	/**
	 * Builds a filter template that holds only a family name and one identifier with an empty
	 * domain.
	 */
	private static PixPatientDto probe(String familyName) {
		PixPatientDto pat = new PixPatientDto();
		pat.setFamilyName(familyName);
		PixDto pix = new PixDto();
		pix.setIdentityDom(new IdentityDomainDto());
		pat.addPix(pix);
		return pat;
	}

	@Test
	public void storeFindUpdateDelete() throws Exception {
		Message msg = adt("PID|||PID-1001^^^HOSPA&1.2.3.4&ISO^PI~PID-2002^^^HOSPB&1.2.3.5&ISO^PI||Muster^Hans^Peter"
				+ "||19700115|M|||Hauptstr. 1^^Berlin^^10115^DE");
		String pk = insert(msg);
		TreeSet<String> both = new TreeSet<String>(Arrays.asList("PID-1001@1.2.3.4", "PID-2002@1.2.3.5"));

		PixPatientDto read = new RetrievePatient(pk, true, log).execute();
		assertEquals("Muster", read.getFamilyName());
		assertEquals("Berlin", read.getCity());
		// GregorianCalendar months start at zero, so 0 is January, matching the birth date
		// 19700115.
		assertEquals(new GregorianCalendar(1970, 0, 15).getTime(), read.getBirthdate());
		assertTrue(read.isDominant());
		assertEquals(both, ids(read.getPix()));
		assertEquals(both, ids(new RetrievePixs(pk, null, null, log).execute()));

		ArrayList<PixPatientDto> byIds = new RetrievePatientsFromIDs(new GetPIDPatientIDs(msg, device, log).execute(),
				true, log).execute();
		assertEquals(1, byIds.size());
		assertEquals(both, ids(byIds.get(0).getPix()));

		// PDQ: name wildcards, case-insensitive (HL72DTO.mapPID2PixPatientFilter)
		ArrayList<PixPatientDto> found = new RetrievePatientPksFromPID(adt("PID|||||mus*^ha*"), null, false, log).execute();
		assertEquals(1, found.size());
		assertEquals(both, ids(found.get(0).getPix()));
		// "mux*" matches no stored name, so the search returns an empty list.
		assertEquals(0, new RetrievePatientPksFromPID(adt("PID|||||mux*"), null, false, log).execute().size());

		// The update message has only the first identifier, a new given name and a new city, and
		// no middle name.
		Segment pid = new SegmentFinder(adt("PID|||PID-1001^^^HOSPA&1.2.3.4&ISO^PI||Muster^Johann||19700115|M|||"
				+ "Elbchaussee 5^^Hamburg")).findSegment("PID", 0);
		new UpdatePatientDemog(read, HL72DTO.mapPID2PixPatient(null, pid), true, device, log).execute();
		read = new RetrievePatient(pk, true, log).execute();
		assertEquals("Johann", read.getGivenName());
		assertEquals("Hamburg", read.getCity());
		// The checks expect fields absent from the update to keep their old values: the middle
		// name stays "Peter" and both identifiers remain.
		assertEquals("Peter", read.getMiddleName());
		assertEquals(2, read.getPix().size());

		// DubletManager: patients with a potential duplicate in the same domain
		String pk2 = insert(adt("PID|||PID-3003^^^HOSPB&1.2.3.5&ISO^PI||Mustermann^Max||19800101|M"));
		PotentialDuplicateDto dup = new PotentialDuplicateDto();
		dup.setPatientPK(pk);
		dup.setPotentialPK(pk2);
		DtoConnect conn = new DtoConnect();
		try {
			conn.create();
			// The duplicate row linking the first patient to the second is written directly
			// through the DTO layer, not by a command.
			conn.insert(dup, new Vector<DTOBaseHandle>(Arrays.asList(new PotentialDuplicateDtoHandle())));
		} finally {
			conn.remove();
		}
		DubletManager dm = new DubletManager();
		Filter f = dm.createFilter(probe("MUSTER"), new PixPatientDtoHandle(), 0, DubletManager.RESULT_RELATION_JOIN,
				DubletManager.RESULT_RELATION_JOIN, DubletManager.RESULT_RELATION, 0);
		Filter f2 = dm.createFilter(probe("MUSTERMANN"), new PixPatientDtoHandle(), 0, 0,
				DubletManager.RESULT_RELATION_JOIN, DubletManager.RESULT_RELATION, 0);
		ArrayList<?> dublets = DubletManager.execute(f, f2, true, log);
		assertEquals(1, dublets.size());
		PixPatientDto dublet = (PixPatientDto) dublets.get(0);
		assertEquals(pk, dublet.getPk());
		assertEquals(new TreeSet<String>(Arrays.asList("PID-2002@1.2.3.5")), ids(dublet.getPix()));
		assertEquals(pk2, ((PotentialDuplicateDto) dublet.getDuplicate().get(0)).getPotentialPK());

		// Deleting the first patient removes it and its identifiers. The second patient's single
		// identifier is expected to remain.
		new DeletePatient(pk, true, log).execute();
		assertNull(new RetrievePatient(pk, true, log).execute());
		assertEquals(0, new RetrievePixs(pk, null, null, log).execute().size());
		assertEquals(1, new RetrievePixs(pk2, null, null, log).execute().size());
	}
}
